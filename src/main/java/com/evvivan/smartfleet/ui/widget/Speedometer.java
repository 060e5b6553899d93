/*
 * Draws a circular gauge with a background arc, a progress arc from the same start angle, a needle
 * rotated about the center, a hub circle, and the value with its unit below. Sizes, angles and
 * range come from XML attributes at construction, and the paints are built on attach. onDraw lays
 * everything out inside a square whose side is the view height. setProgress animates the shown
 * value from the last target to the new one, and each animation step recomputes the needle angle
 * and redraws.
 */
package com.evvivan.smartfleet.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.FontFace;

/**
 * Speedometer widget for showing speed values.
 */
public class Speedometer extends View {

    /**
     * Created in initPaints and needed by onDraw. It holds the needle rotation for one frame only
     * and is reset after each draw.
     */
    private Matrix transformMatrix;
    private float sweepAngle = 0;
    private float startAngle = 0;
    private float strokeWidth;
    /**
     * Half the width of the needle base, and also the radius of the rounded cap drawn around the
     * center.
     */
    private float radius;
    private float hubRadius;
    private float textSize;
    private float maxValue;
    private float minValue;
    private String unitText = "";
    private final Paint rimPaint = new Paint();
    private final Paint progressPaint = new Paint();
    private final Paint valuePaint = new Paint();
    private final Paint unitPaint = new Paint();
    private final RectF rimBounds = new RectF();
    /**
     * A square of side 2 * radius around the gauge center, rebuilt on each draw and used for the
     * needle cap arc.
     */
    final RectF bounds = new RectF();
    private Paint progressPointPaint = new Paint();
    private Paint hubPaint = new Paint();
    private Path progressPointPath = new Path();

    /**
     * Degrees swept by the progress arc and the needle, derived in setIncrementalProgress.
     */
    private float progressAngle = 0;
    /**
     * Target of the last setProgress call, which is where the next animation starts.
     */
    private float currentValue = 0;
    /**
     * Value currently shown, stepped by the animator. It is drawn as text and returned by getText.
     */
    int incrementalProgress = 0;
    private boolean isDataAvailable = true;
    private ValueAnimator progressAnimator;

    /**
     * readAttributes is not called here, so all angles, sizes and the range stay at zero.
     */
    public Speedometer(Context context) {
        super(context);
    }

    public Speedometer(Context context, AttributeSet attrs) {
        super(context, attrs);

        readAttributes(context, attrs);
    }

    public Speedometer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs) {

        // With no attributes, the fields keep their zero defaults and an empty unit.
        if (attrs == null || context == null) {
            return;
        }

        // Indexes are positions in R.styleable.Speedometer, so reordering that array changes
        // which attribute each field reads. TypedArray is AutoCloseable from API 31, and the block
        // recycles it on exit.
        try (TypedArray styledAttrs = context.obtainStyledAttributes(attrs, R.styleable.Speedometer, 0, 0)) {
            startAngle = styledAttrs.getFloat(5, 0);
            sweepAngle = styledAttrs.getFloat(6, 0);
            // When an attribute is missing, the stroke width, both radii and the text size all
            // fall back to the same constant.
            strokeWidth = styledAttrs.getDimension(4, 2.1311661E09F);
            radius = styledAttrs.getDimension(2, 2.1311661E09F);
            hubRadius = styledAttrs.getDimension(3, 2.1311661E09F);
            textSize = styledAttrs.getDimension(8, 2.1311661E09F);
            minValue = styledAttrs.getFloat(1, 0);
            maxValue = styledAttrs.getFloat(0, 0);
            String unit = styledAttrs.getString(7);
            unitText = unit != null ? unit : "";
        }
    }

    /**
     * Runs on every attach and applies strokeWidth and textSize as they are at that moment. It
     * also creates transformMatrix, which onDraw needs.
     */
    private void initPaints() {
        rimPaint.setAntiAlias(true);
        rimPaint.setStyle(Paint.Style.STROKE);
        rimPaint.setStrokeWidth(strokeWidth);
        rimPaint.setColor(ContextCompat.getColor(getContext(), R.color.speedometer_rim_background));

        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.speedometer_value));

        valuePaint.setColor(ContextCompat.getColor(getContext(), R.color.speedometer_value));
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextSize(textSize);
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_BOLD.getName()));

        unitPaint.setColor(ContextCompat.getColor(getContext(), R.color.speedometer_subtext_color));
        unitPaint.setStyle(Paint.Style.FILL);
        unitPaint.setAntiAlias(true);
        // The unit text is a third of the value text size, so it sits beside the number as a
        // subscript-sized label.
        unitPaint.setTextSize(textSize / 3);
        unitPaint.setTextAlign(Paint.Align.LEFT);
        unitPaint.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

        progressPointPaint = new Paint();
        progressPointPaint.setColor(ContextCompat.getColor(getContext(), R.color.speedometer_needle));
        progressPointPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        progressPointPaint.setAntiAlias(true);
        progressPointPaint.setStrokeWidth(1);
        progressPointPath = new Path();
        transformMatrix = new Matrix();

        hubPaint = new Paint();
        hubPaint.setColor(Color.WHITE);
        hubPaint.setStyle(Paint.Style.FILL);
        hubPaint.setAntiAlias(true);
    }

    /**
     * Sets the needle/ progress point of the speed meter
     *
     * @param incrementalProgress the speed
     */
    private void setIncrementalProgress(int incrementalProgress) {
        this.incrementalProgress = incrementalProgress;
        // Scales the value into degrees of the sweep. For example, a sweep of 240, a range of
        // 0..120 and a value of 60 give 120 degrees. When minValue equals maxValue, the float
        // division gives an infinite or NaN angle.
        progressAngle = (sweepAngle / (maxValue - minValue)) * (float) incrementalProgress;
        invalidate();
    }

    /**
     * Gets the speed value
     */
    public String getText() {
        return "" + incrementalProgress;
    }

    /**
     * Initialises the paints
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        initPaints();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // The gauge is square and sized by height only. Extra width is left for the text that
        // starts right of center.
        float normalizedSize = getHeight();
        // The bounds are inset by half a stroke so the arc stroke fits inside the view. For
        // example, height 200 and stroke 20 give a rect from 10 to 190.
        rimBounds.left = strokeWidth * 0.5f;
        rimBounds.top = strokeWidth * 0.5f;
        rimBounds.right = normalizedSize + strokeWidth * 0.5f - strokeWidth;
        rimBounds.bottom = normalizedSize + strokeWidth * 0.5f - strokeWidth;

        canvas.drawArc(rimBounds, startAngle, sweepAngle, false, rimPaint);

        // Drawn over the rim with the same start, so the filled part grows from startAngle by
        // progressAngle.
        canvas.drawArc(rimBounds, startAngle, progressAngle, false, progressPaint);

        float centerX = rimBounds.centerX();
        float centerY = rimBounds.centerY();
        bounds.set(centerX - radius, centerY - radius, centerX + radius, centerY + radius);

        progressPointPath.reset();
        // Before rotation, the needle runs from either side of the center down to a point just
        // above the bottom of the rim. The arcTo below closes it with a half circle over the top
        // of the center.
        progressPointPath.moveTo(centerX + radius, centerY);
        progressPointPath.lineTo(centerX, rimBounds.bottom - strokeWidth / 2 - getResources().getDimension(R.dimen.speedometer_needle_rim_space));
        progressPointPath.lineTo(centerX - radius, centerY);
        progressPointPath.arcTo(bounds, 180, 180);
        progressPointPath.close();

        canvas.save();
        // postRotate accumulates, so the matrix is reset after drawing. Otherwise each frame would
        // add its angle to the last one.
        transformMatrix.postRotate(progressAngle, centerX, centerY);
        canvas.concat(transformMatrix);
        canvas.drawPath(progressPointPath, progressPointPaint);
        transformMatrix.reset();
        canvas.restore();
        // Drawn after restore, so the hub is not rotated and covers the base of the needle.
        canvas.drawCircle(centerX, centerY, hubRadius, hubPaint);

        // formatting value text and align it along with speed unit
        float startX = rimBounds.centerX() + getResources().getDimension(R.dimen.speedometer_text_rim_space);
        if (isDataAvailable) {
            // The baseline is rimBounds.bottom plus half a stroke, which equals the view height.
            canvas.drawText(Integer.toString(incrementalProgress), startX, rimBounds.bottom + strokeWidth * 0.5f, valuePaint);
            // The unit starts where the value text ends. Its baseline is lifted by the unit font's
            // bottom metric so its descenders stay inside the view.
            canvas.drawText(
                    unitText.toUpperCase(),
                    startX + valuePaint.measureText(Integer.toString(incrementalProgress)),
                    rimBounds.bottom + strokeWidth * 0.5f - unitPaint.getFontMetrics().bottom,
                    unitPaint);
        } else {
            // Without data only a placeholder is drawn, with no unit.
            canvas.drawText("--", startX, rimBounds.bottom + strokeWidth * 0.5f, valuePaint);
        }
    }

    public void setIsDataAvailable(boolean isDataAvailable) {
        // This does not invalidate, so the change shows at the next redraw.
        this.isDataAvailable = isDataAvailable;
    }

    /**
     * Needle movement animation based on speed variance
     */
    public void setProgress(int incrementalProgress) {
        // Stops any running animation so two animators never step the value at once.
        if (progressAnimator != null) {
            progressAnimator.cancel();
        }
        ValueAnimator va = ValueAnimator.ofInt(Math.round(currentValue), incrementalProgress);
        progressAnimator = va;
        int mDuration = 1000;
        // Duration in ms equals the value change, halved until it is at most 1000. For example, a
        // change of 3000 gives 1500 and then 750 ms, a change of 40 gives 40 ms, and no change
        // gives 0.
        int margin = (int) Math.abs(incrementalProgress - currentValue);
        while (margin > mDuration) {
            margin = margin / 2;
        }
        va.setDuration(margin);
        va.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                Integer value = (Integer) animation.getAnimatedValue();
                setIncrementalProgress(value);
            }
        });
        va.start();
        // This is set at once, not when the animation ends, so a quick second call starts from
        // this target rather than from the needle's shown position.
        currentValue = incrementalProgress;
    }

    public void setRange(float start, float end) {
        // progressAngle is not recomputed here. The new range applies from the next animation
        // update.
        minValue = start;
        maxValue = end;
    }

    public void setValueUnit(String unit) {
        // This does not redraw. The new unit appears at the next onDraw.
        unitText = unit != null ? unit : "";
    }
}
