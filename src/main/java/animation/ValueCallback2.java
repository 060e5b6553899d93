/*
 * Supplies a value of type T for an animation frame: by default it returns the value it was built
 * with, or null, while getValue can be overridden to compute a value from the frame details passed
 * in.
 */
package animation;

import keyframe.BaseAnimation;

public class ValueCallback2<T> {
    private BaseAnimation animation;
    protected T value = null;
    private final FrameInfo frameInfo = new FrameInfo();

    public ValueCallback2() {
    }

    public ValueCallback2(T value) {
        this.value = value;
    }

    public T getValue(FrameInfo frameInfo) {
        return this.value;
    }

    /**
     * Fills this callback's single final FrameInfo with the arguments and hands the result of that
     * set call to getValue, so the same FrameInfo is reused on every call.
     */
    public final T getInterpolatedValue(float frameStartKey, float frameEndKey, T startValue, T endValue, float linearKeyframeProgress, float interpolatedKeyframeProgress,
                                        float overallProgress) {
        return getValue(frameInfo.set(frameStartKey, frameEndKey, startValue, endValue, linearKeyframeProgress,
                interpolatedKeyframeProgress, overallProgress));
    }

    public final void setAnimation(BaseAnimation animation) {
        this.animation = animation;
    }
}
