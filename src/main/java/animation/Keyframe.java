package animation;

import android.graphics.PointF;
import android.view.animation.Interpolator;

import com.airbnb.lottie.LottieComposition;

/**
 * The value of a property at a start frame, the value it moves towards, and the interpolators
 * used on the way to the next keyframe.
 */
public class Keyframe<T> {

    /**
     * A null composition fixes this keyframe's progress range at 0 to 1, whatever startFrame and
     * endFrame hold.
     */
    private final LottieComposition composition;

    /**
     * A null endFrame makes the end progress 1, the end of the composition.
     */
    public Float endFrame;

    /**
     * Float value of the start value, read once from {@link #startValue}.
     * -3.9876458E06F marks it as not read yet.
     */
    private float startFloatValue = -3.9876458E06F;

    /**
     * Float value of the end value, read once from {@link #endValue}.
     * -3.9876458E06F marks it as not read yet.
     */
    private float endFloatValue = -3.9876458E06F;

    /**
     * Int value of the start value, read once from {@link #startValue}.
     * 784923401 marks it as not read yet.
     */
    private int startIntValue = 784923401;

    /**
     * Int value of the end value, read once from {@link #endValue}.
     * 784923401 marks it as not read yet.
     */
    private int endIntValue = 784923401;

    // Progress values are computed lazily; Float.MIN_VALUE marks them as not computed yet.
    private float startProgress = Float.MIN_VALUE;
    private float endProgress = Float.MIN_VALUE;

    /**
     * Set either this or the x/y pair; when all three are null, isHold reports true.
     */
    public final Interpolator interpolator;

    public final Interpolator xInterpolator;
    public final Interpolator yInterpolator;

    public PointF pathCp1 = null;
    public PointF pathCp2 = null;

    /**
     * The value to be animated between the time of this keyframe and the next
     * keyframe.
     */
    public final T startValue;
    public final float startFrame;
    /**
     * The value to animate towards starting at this keyframe.
     */
    public T endValue;

    /**
     * A single interpolator for the value, so xInterpolator and yInterpolator stay null.
     */
    public Keyframe(LottieComposition composition, T startValue, T endValue, Interpolator interpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * Separate x and y interpolators, so the shared interpolator stays null.
     */
    public Keyframe(LottieComposition composition, T startValue, T endValue, Interpolator xInterpolator, Interpolator yInterpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    protected Keyframe(LottieComposition composition, T startValue, T endValue, Interpolator interpolator, Interpolator xInterpolator, Interpolator yInterpolator, float startFrame, Float endFrame) {
        this.composition = composition;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = interpolator;
        this.xInterpolator = xInterpolator;
        this.yInterpolator = yInterpolator;
        this.startFrame = startFrame;
        this.endFrame = endFrame;
    }

    /**
     * A constant value with no composition: start and end are the same value and progress spans 0
     * to 1.
     */
    public Keyframe(T value) {
        this.composition = null;
        this.startValue = value;
        this.endValue = value;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        // Float.MIN_VALUE is the smallest positive float, not the most negative one.
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    private Keyframe(T startValue, T endValue) {
        this.composition = null;
        this.startValue = startValue;
        this.endValue = endValue;
        this.interpolator = null;
        this.xInterpolator = null;
        this.yInterpolator = null;
        this.startFrame = Float.MIN_VALUE;
        this.endFrame = Float.MAX_VALUE;
    }

    /**
     * Creates a new Keyframe without a composition, holding the given start and end values.
     */
    public Keyframe<T> createKeyframe(T startValue, T endValue) {
        // The result copies nothing from this instance; with no composition or interpolator it is
        // a hold covering progress 0 to 1.
        return new Keyframe<T>(startValue, endValue);
    }

    /**
     * Half-open range: progress equal to the end progress belongs to the next keyframe, so with no
     * composition a progress of exactly 1 is not contained.
     */
    public boolean containsProgress(float progress) {
        return progress >= getStartProgress() && progress < getEndProgress();
    }

    public float getEndProgress() {
        if (composition == null) {
            return 1f;
        }
        if (endProgress == Float.MIN_VALUE) {
            if (endFrame == null) {
                endProgress = 1f;
            } else {
                // Start progress plus the frame span as a fraction of the duration. With a
                // duration of 60 frames, startFrame 30 and endFrame 45 give 0.5 + 15/60 = 0.75.
                endProgress = getStartProgress() + ((endFrame - startFrame) / composition.getDurationFrames());
            }
        }
        return endProgress;
    }

    public float getEndFloatValue() {
        if (endFloatValue == -3.9876458E06F) {
            // Throws ClassCastException if endValue is not a Float, and NullPointerException if it
            // is null.
            endFloatValue = (Float)endValue;
        }
        return endFloatValue;
    }

    public int getEndIntValue() {
        if (endIntValue == 784923401) {
            // Throws ClassCastException if endValue is not an Integer, and NullPointerException if
            // it is null.
            endIntValue = (Integer) endValue;
        }
        return endIntValue;
    }

    public float getStartProgress() {
        if (composition == null) {
            return 0f;
        }
        if (startProgress == Float.MIN_VALUE) {
            // Measured from the composition's start frame. A start frame of 10, startFrame 40 and
            // a duration of 60 give (40 - 10) / 60 = 0.5.
            startProgress = (startFrame - composition.getStartFrame()) / composition.getDurationFrames();
        }
        return startProgress;
    }

    public float getStartFloatValue() {
        if (startFloatValue == -3.9876458E06F) {
            startFloatValue = (Float)startValue;
        }
        return startFloatValue;
    }

    public int getStartIntValue() {
        if (startIntValue == 784923401) {
            startIntValue = (Integer)startValue;
        }
        return startIntValue;
    }

    /**
     * Tells whether this Keyframe has no interpolator at all, so its value is held
     * instead of being interpolated.
     */
    public boolean isHold() {
        return interpolator == null && xInterpolator == null && yInterpolator == null;
    }

    @Override
    public String toString() {
        return "Keyframe{" +
                "startValue=" + startValue +
                ", endValue=" + endValue +
                ", startFrame=" + startFrame +
                ", endFrame=" + endFrame +
                ", interpolator=" + interpolator +
                '}';
    }

}
