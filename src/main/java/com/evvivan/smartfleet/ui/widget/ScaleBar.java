/*
 * Draws a horizontal gauge with four parts: a rounded outline, an inner stroke whose length maps
 * progress from minValue to maxValue, the current value with its unit at the top right, and the
 * range labels along the bottom. The outline's left end is a half circle, or in temperature mode a
 * near-full bulb. Attributes are read in the constructors, but the paints take their colours and
 * sizes only in onAttachedToWindow. The outline is cached in barPath and rebuilt only while
 * pathPending is set. setValue drives progress through a ValueAnimator whose updates call
 * setIncrementalProgress, which redraws.
 */
package com.evvivan.smartfleet.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.OvershootInterpolator;

import androidx.core.content.ContextCompat;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.FontFace;

import java.text.DecimalFormat;

public class ScaleBar extends View
{
    private final TextPaint valuePaint = new TextPaint();
    private final TextPaint rangePaint = new TextPaint();
    private final TextPaint subtextPaint = new TextPaint();
    private final Paint boundaryPaint = new Paint();
    private final Paint circlePaint = new Paint();
    private final Paint barPaint = new Paint();

    /**
     * Outline reused across draws; its shape depends on the view width, the mode and the value
     * text size, since originY is offset by that size.
     */
    private final Path barPath = new Path();
    /**
     * Cleared by onDraw after barPath is built. Size and setIsTemperatureScale changes set it
     * again so the outline is rebuilt on the next draw.
     */
    private boolean pathPending = true;
    /**
     * Used for the value text, unit, bulb and inner bar; the outline and range labels take fixed
     * resource colours instead.
     */
    private int color = Color.TRANSPARENT;

    /**
     * Value currently drawn, written on each animation frame, so mid-animation it lies between the
     * old and new targets or briefly past the new one because of the overshoot.
     */
    private float progress = 0f;
    /**
     * Target of the latest setValue call and the start point of the next animation.
     */
    private float lastValue = 0f;
    private ValueAnimator valueAnimator;

    /**
     * Range mapped onto the bar width; both stay 0 unless set by attributes or setRange.
     */
    private float minValue = 0f;
    private float maxValue = 0f;

    private String valueUnit = "";

    /**
     * When false the value text becomes "--", but the inner bar is still drawn from progress.
     */
    private boolean hasData = true;
    /**
     * Selects the bulb-shaped left end and moves the bar's start past the filled inner circle.
     */
    private boolean isTemperature = false;

    /**
     * Keeps at most one decimal and drops a trailing zero: 12.34 prints as "12.3" and 12.0 as
     * "12".
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");

    public ScaleBar(Context context)
    {
        super(context);
    }

    public ScaleBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        // Only the attribute-taking constructors read attributes; the one-argument form keeps the
        // field defaults, including a transparent colour.
        readAttributes(context, attrs);
    }

    public ScaleBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    private void readAttributes(Context context, AttributeSet attrs)
    {
        if(attrs == null || context == null)
        {
            return;
        }
        // Indices are positions within R.styleable.ScaleBar, so reordering that array changes which
        // attribute each read returns.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScaleBar, 0, 0);

        color = a.getColor(4, ContextCompat.getColor(getContext(), R.color.color_primary));
        minValue = a.getFloat(2, 0f);
        maxValue = a.getFloat(1, 0f);
        isTemperature = a.getBoolean(0, false);
        valueUnit = a.getString(3);

        // getString returns null when the attribute is absent; the empty string keeps onDraw from
        // measuring null or printing "null" after the range labels.
        if(valueUnit == null)
        {
            valueUnit = "";
        }

        a.recycle();
    }

    /**
     * Runs on every attach, so the colour and sizes are in place before the first draw; before
     * that the paints hold their default state.
     */
    private void initPaints()
    {
        valuePaint.setColor(color);
        valuePaint.setStyle(Paint.Style.FILL);
        valuePaint.setAntiAlias(true);
        valuePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.scale_value_text_size));
        valuePaint.setTextAlign(Paint.Align.LEFT);
        valuePaint.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

        subtextPaint.setColor(color);
        subtextPaint.setStyle(Paint.Style.FILL);
        subtextPaint.setAntiAlias(true);
        subtextPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.scale_value_subtext_size));
        subtextPaint.setTextAlign(Paint.Align.LEFT);
        subtextPaint.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

        rangePaint.setColor(ContextCompat.getColor(getContext(), R.color.vh_scale_bar_range));
        rangePaint.setStyle(Paint.Style.FILL);
        rangePaint.setAntiAlias(true);
        rangePaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.scale_range_text_size));
        rangePaint.setTextAlign(Paint.Align.LEFT);
        rangePaint.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

        boundaryPaint.setColor(ContextCompat.getColor(getContext(), R.color.vh_scale_bar_line_color));
        boundaryPaint.setStyle(Paint.Style.STROKE);
        boundaryPaint.setAntiAlias(true);
        boundaryPaint.setStrokeWidth(getResources().getDimension(R.dimen.scale_bar_boundary_stroke_width));

        circlePaint.setColor(color);
        circlePaint.setStyle(Paint.Style.FILL_AND_STROKE);
        circlePaint.setAntiAlias(true);
        circlePaint.setStrokeWidth(1);

        barPaint.setColor(color);
        barPaint.setStyle(Paint.Style.STROKE);
        // Round caps extend the stroke half its width past both ends, giving the inner bar rounded
        // tips inside the outline.
        barPaint.setStrokeCap(Paint.Cap.ROUND);
        barPaint.setAntiAlias(true);
        barPaint.setStrokeWidth(getResources().getDimension(R.dimen.scale_bar_inner_stroke_width));
    }

    public void setValueUnit(String valueUnit)
    {
        this.valueUnit = valueUnit == null ? "" : valueUnit;
    }

    /**
     * Animator callback: stores the frame's value and requests a redraw.
     */
    private void setIncrementalProgress(float progress)
    {
        this.progress = progress;
        invalidate();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        initPaints();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        super.onSizeChanged(w, h, oldw, oldh);
        // The outline spans the full width, so any new size forces it to be rebuilt.
        pathPending = true;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        final float startCirclePadding =
                getResources().getDimension(R.dimen.scale_bar_start_circle_outer_radius);
        final float endCurveRadius = getResources().getDimension(R.dimen.scale_bar_end_curve_outer_radius);

        // In temperature mode the bulb radius sets the left cap size; otherwise the end-curve
        // radius is used on both ends so the caps match.
        float verticalPadding =
                isTemperature ? startCirclePadding : endCurveRadius;

        // Half the stroke width keeps the outline's left edge from being clipped at x = 0; originY
        // leaves a line of value text above the bar.
        float originX = verticalPadding + boundaryPaint.getStrokeWidth() / 2f;
        float originY = valuePaint.getTextSize() + verticalPadding;
        if(pathPending)
        {
            barPath.reset();
            RectF outerRectF = new RectF();
            outerRectF.set(originX - verticalPadding, originY - verticalPadding,
                    originX + verticalPadding,
                    originY + verticalPadding);

            // Start angle and sweep of the left cap in degrees, clockwise from the positive x axis
            // with y pointing down: 90 and 180 trace the left half circle from bottom to top.
            float threshold = (float) (90);
            float threshold2 = 180f;

            if(isTemperature)
            {
                // Starting at 36 and sweeping 288 leaves a 72-degree gap on the right, centred on
                // the bar axis, where the straight edges join the bulb.
                threshold = 36;
                threshold2 = 288f;
            }

            // The straight edges meet the cap at originY plus or minus verticalPadding times
            // sin(a), which for 90 degrees is the full radius.
            double a = Math.toRadians(threshold);

            // With forceMoveTo true, arcTo begins a new contour at the arc's first point, so no
            // line is drawn from this centre point.
            barPath.moveTo(originX, originY); // Left x
            barPath.arcTo(outerRectF, threshold, threshold2, true); // Left small bow
            // Top edge: from where the arc ends, at angle threshold plus sweep, straight across to
            // the top of the right cap.
            barPath.lineTo(viewWidth - endCurveRadius - boundaryPaint.getStrokeWidth() / 2, originY -
                    (float) (verticalPadding * Math.sin(a)));

            RectF outerRectFR1 = new RectF();
            // The right cap's box is twice endCurveRadius wide and exactly as tall as the gap
            // between the straight edges, so in temperature mode it is an ellipse rather than a
            // circle.
            outerRectFR1.set(
                    (viewWidth) - endCurveRadius * 2f - boundaryPaint.getStrokeWidth() / 2,
                    originY - (float) (verticalPadding * Math.sin(a)),
                    (viewWidth) - boundaryPaint.getStrokeWidth() / 2,
                    originY + (float) (verticalPadding * Math.sin(a)));

            // Sweeps from the top through the rightmost point to the bottom; addArc opens its own
            // contour, so the next moveTo resumes at its lower end.
            barPath.addArc(outerRectFR1, -90, 180); // Right small bow
            barPath.moveTo(viewWidth - endCurveRadius - boundaryPaint.getStrokeWidth() / 2, originY +
                    (float) (verticalPadding * Math.sin(a)));
            // Bottom edge back to the left cap's starting point: for 90 degrees cos is 0, giving
            // (originX, originY + radius).
            barPath.lineTo(originX + (float) (verticalPadding * Math.cos(a)),
                    originY + (float) (verticalPadding * Math.sin(a)));
            barPath.close();

            pathPending = false;
        }

        canvas.drawPath(barPath, boundaryPaint);
        float checkX;
        if(isTemperature)
        {
            final float startCircleInnerPadding =
                    getResources().getDimension(R.dimen.scale_bar_start_circle_inner_radius);
            // The fill starts at the inner circle's right edge and can reach the outline's right
            // edge. Example: width 300, stroke 2, originX 11 and inner radius 6 give 281 px; with
            // range 0 to 100 and progress 50, checkX is 140.5, so the line runs from x 17 to
            // 157.5.
            final float mappableWidth =
                    viewWidth - boundaryPaint.getStrokeWidth() - ((originX) + (startCircleInnerPadding));
            checkX = ((mappableWidth / (maxValue - minValue)) * (progress - minValue));

            canvas.drawCircle(originX, originY, startCircleInnerPadding, circlePaint);

            canvas.drawLine(((originX) + (startCircleInnerPadding)), originY,
                    ((originX) + (startCircleInnerPadding)) + checkX, originY, barPaint);
        }
        else
        {
            // Without the bulb the fill starts at the left cap's centre, so progress equal to
            // minValue gives a zero-length line there.
            final float mappableWidth =
                    viewWidth - boundaryPaint.getStrokeWidth() - originX;
            checkX = ((mappableWidth / (maxValue - minValue)) * (progress - minValue));

            canvas.drawLine(originX, originY,
                    originX + checkX, originY, barPaint);
        }

        float paddingHorizontal = getResources().getDimension(R.dimen.scale_bar_horizontal_padding);

        if(hasData)
        {
            // The animated value is shown rather than the target, so the number moves together
            // with the bar.
            String valueText = decimalFormat.format(progress);
            // Number and unit are right-aligned as one run, with the number ending where the unit
            // begins; both share the baseline textSize minus descent, so the smaller unit text
            // sits on the same line.
            canvas.drawText(valueText, viewWidth - paddingHorizontal -
                    valuePaint.measureText(valueText) - subtextPaint.measureText(valueUnit),
                    valuePaint.getTextSize() - valuePaint.descent(), valuePaint);


            canvas.drawText(valueUnit, viewWidth - paddingHorizontal -
                    subtextPaint.measureText(valueUnit),
                    valuePaint.getTextSize() - valuePaint.descent(), subtextPaint);
        }
        else
        {
            String valueText = "--";
            canvas.drawText(valueText, viewWidth - paddingHorizontal -
                    valuePaint.measureText(valueText),
                    valuePaint.getTextSize() - valuePaint.descent(), valuePaint);
        }

        // Float concatenation prints whole numbers with a trailing ".0", so a minimum of 0 reads
        // "0.0" before the unit, unlike the "#.#" format of the value.
        String minStr = minValue + valueUnit;
        String maxStr = maxValue + valueUnit;

        // The baseline sits the font's bottom metric above the view's bottom edge, keeping
        // descenders inside the view.
        canvas.drawText(minStr, paddingHorizontal, viewHeight - rangePaint.getFontMetrics().bottom,
                rangePaint);
        canvas.drawText(maxStr, viewWidth - paddingHorizontal - rangePaint.measureText(maxStr), viewHeight -
                        rangePaint.getFontMetrics().bottom,
                rangePaint);
    }

    /**
     * Read only in onDraw, so it shows on the next redraw, such as an animation frame.
     */
    public void setIsDataAvailable(boolean hasData)
    {
        this.hasData = hasData;
    }

    /**
     * Changes the cap shape, so the cached outline is marked for rebuild.
     */
    public void setIsTemperatureScale(boolean isTemperature)
    {
        this.isTemperature = isTemperature;
        pathPending = true;
    }

    /**
     * Stored as given; the next draw maps progress and the labels onto this range.
     */
    public void setRange(float min, float max)
    {
        minValue = min;
        maxValue = max;
    }

    /**
     * Animates from the previous target, not the drawn progress; an equal value does nothing.
     * A running animation is cancelled, so only the latest call writes progress.
     */
    public void setValue(float value)
    {
        if(lastValue != value)
        {
            // Halve the change until the animation lasts at most a second
            float delta = Math.abs(value - lastValue);
            // Example: a change of 3000 halves to 1500 and then 750, so the animation lasts 750
            // ms; a change of 400 lasts 400 ms.
            while(delta > 1000)
            {
                delta /= 2f;
            }

            if(valueAnimator != null)
            {
                valueAnimator.cancel();
            }
            // Example: interrupted at 50 on the way from 0 to 100, a call with 200 restarts the
            // drawn bar at 100.
            ValueAnimator animator = ValueAnimator.ofFloat(lastValue, value);
            valueAnimator = animator;
            animator.setDuration(Math.round(delta));
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    Float value = (Float) animation.getAnimatedValue();
                    setIncrementalProgress(value);
                }
            });
            // Overshoot carries progress past the target before settling back, so the bar and
            // number briefly exceed the new value.
            animator.setInterpolator(new OvershootInterpolator());
            animator.start();

            // Updated at once, so repeating the same value while the animation runs is ignored.
            lastValue = value;
        }
    }
}
