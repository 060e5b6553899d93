/*
 * Draws a 260-degree gauge arc with a coloured progress arc over it and a percentage label in the
 * middle. Callers pass percentages to setProgress or animateProgress, which turn them into a sweep
 * angle of 0 to 260 degrees. The sweep and a percentage recomputed from it are kept in two fields
 * that onDraw reads. Stroke width and text size come from XML attributes at construction, and the
 * paints get their settings when the view is attached to a window. A null progress shows "--" and
 * no progress arc.
 */
package com.evvivan.smartfleet.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.Utils;

public class ProgressWheel extends View {

    /**
     * The font size of the text in the center of the view
     */
    private float textSize;

    /**
     * The width of the stroke
     */
    private float strokeWidth;

    /**
     * The background paint
     */
    private final Paint backgroundPaint = new Paint();

    /**
     * The progress paint
     */
    private final Paint progressPaint = new Paint();

    /**
     * The text paint
     */
    private final Paint textPaint = new Paint();

    /**
     * The rectangle for the progress indicator
     */
    private final RectF arcRect = new RectF();

    /**
     * Any running progress animation; it is cancelled before a new one starts so two animators
     * never write progressValue at once.
     */
    private ValueAnimator animator = null;

    /**
     * The current progress, as the sweep angle of the arc in degrees
     */
    private Integer progressValue = 0;

    /**
     * variable to hold the actual score in percentage
     */
    private int percentage = 0;

    public ProgressWheel(Context context) {
        super(context);
        initAttributes(context, null);
    }

    public ProgressWheel(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs);
    }

    public ProgressWheel(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs);
    }

    /**
     * Without an AttributeSet, strokeWidth and textSize stay at 0.
     */
    private void initAttributes(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }

        // Indexes 0 and 1 below are positions in R.styleable.ProgressWheel.
        TypedArray typedArray = context.getTheme().obtainStyledAttributes(attrs, R.styleable.ProgressWheel, 0, 0);

        try {
            // Falls back to the dimension resource when the attribute is not set in the layout.
            strokeWidth = typedArray.getDimension(0, getResources().getDimension(R.dimen.score_wheel_stroke_width));
            textSize = typedArray.getDimension(1, getResources().getDimension(R.dimen.score_wheel_text_size));
        } finally {
            // Recycling in finally releases the TypedArray even if a lookup throws.
            typedArray.recycle();
        }
    }

    private void initPaints() {
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        backgroundPaint.setStrokeWidth(strokeWidth);
        backgroundPaint.setColor(ContextCompat.getColor(getContext(), R.color.score_wheel_background));

        progressPaint.setAntiAlias(true);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        // onDraw replaces this colour on every draw with one chosen from the percentage.
        progressPaint.setColor(Color.parseColor("#008000"));

        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.score_text_color));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(textSize);
        textPaint.setTextAlign(Paint.Align.CENTER);
        textPaint.setTypeface(FontLoader.getTypeface(FontFace.PROXIMANOVA_BOLD.getName()));
    }

    /**
     * Set the progress to a specific sweep angle
     */
    private void setIncrementalProgress(Integer i) {
        progressValue = i;
        if (i != null) {
            // Converts the sweep back to a percentage, e.g. a sweep of 130 gives 130 / 260 * 100 =
            // 50.
            percentage = (int) Math.round((double) i / 260 * 100);
        }
        invalidate();
    }

    public void animateProgress(final Integer progressInPercentage) {
        if (animator != null) {
            animator.cancel();
        }
        if (progressInPercentage == null) {
            // Null clears the arc and shows "--"; percentage keeps its previous value.
            setIncrementalProgress(progressInPercentage);
        } else {
            // E.g. 75% gives 75 * 260 / 100 = 195 degrees, the value the animator moves toward.
            final int progressValue = (int) Math.round(progressInPercentage * 260.0 / 100);
            animator = ValueAnimator.ofInt(progressValue);
            // 26 ms per percent, so 100% animates over 2600 ms.
            animator.setDuration(progressInPercentage * 26L);
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer gotValue = (Integer) animation.getAnimatedValue();
                    setIncrementalProgress(gotValue);
                }
            });
            animator.start();
        }
    }

    public void cancelAnimation() {
        if (animator != null && animator.isRunning()) {
            // end() jumps to the final value, so the wheel shows the target sweep at once; this
            // runs only while the animator is running.
            animator.end();
            animator = null;
        }
    }

    public void resetProgress() {
        if (animator != null) {
            // Unlike cancelAnimation, cancel() stops without jumping to the final value, and the
            // fields are then zeroed.
            animator.cancel();
            animator = null;
        }
        this.progressValue = 0;
        this.percentage = 0;
        invalidate();
    }

    /**
     * Set the progress to a specific value, given in percent
     */
    public void setProgress(Integer i) {
        if (i != null) {
            // Integer arithmetic truncates, e.g. 33% gives 8580 / 100 = 85 degrees, and
            // setIncrementalProgress then recomputes round(85 / 260 * 100) = 33.
            i = 260 * i / 100;
            setIncrementalProgress(i);
        } else {
            setIncrementalProgress(i);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The paints are set up again on every attach, using the attribute values read in the
        // constructor.
        initPaints();
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        if (progressPaint != null) {
            // A null or zero sweep always picks the colour for 0, whatever percentage still holds.
            progressPaint.setColor(Utils.getScoreColor(progressValue == null || progressValue == 0 ? 0 : percentage));
        }

        final int viewWidth = getWidth();
        final int viewHeight = getHeight();

        // The stroke is centered on the arc, so inset the rectangle by half
        // the stroke width.
        final float delta = progressPaint.getStrokeWidth() / 2f;
        // The circle uses 90% of the shorter side and is centred, e.g. a 200x100 view gives
        // diameter 90, left 55 and top 5.
        final float circleDiameter = Math.min(viewWidth, viewHeight) * 0.9f;
        final float circleLeft = (viewWidth - circleDiameter) / 2f;
        final float circleTop = (viewHeight - circleDiameter) / 2f;

        arcRect.left = circleLeft + delta;
        arcRect.top = circleTop + delta;
        arcRect.right = arcRect.left + circleDiameter - 2 * delta;
        arcRect.bottom = arcRect.top + circleDiameter - 2 * delta;

        // Angles run clockwise from three o'clock, so starting at 140 and sweeping 260 degrees
        // leaves a 100-degree gap centred at the bottom; the progress arc starts at the same
        // angle.
        canvas.drawArc(arcRect, 140f, 260f, false, backgroundPaint);
        if (progressValue != null) {
            canvas.drawArc(arcRect, 140f, progressValue, false, progressPaint);
        }
        // Ascent is negative, so subtracting half of descent plus ascent centres the glyphs
        // vertically on the arc's centre.
        canvas.drawText(progressValue != null ? String.valueOf(percentage) : "--", arcRect.centerX(), arcRect.centerY()
                - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
    }
}
