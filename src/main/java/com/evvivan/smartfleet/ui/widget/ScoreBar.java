/*
 * Draws a score out of 100 as a thin horizontal gauge with three parts: a background reference
 * line, a coloured bar whose length and colour follow the rounded score, and the rounded score, or
 * "--" when none is set, in a slot on the right. setScore stores the value, recolours the bar and
 * redraws. animateScore feeds setScore from a ValueAnimator so the bar grows over time. Paints are
 * configured on attach, and onMeasure fixes the height to fit the taller of bar and text.
 */
package com.evvivan.smartfleet.ui.widget;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.FontFace;
import com.evvivan.smartfleet.utility.Utils;

/**
 * A view that provides the UI for drawing the reference, a horizontal bar and also the number.
 */
public class ScoreBar extends View
{

    private final Paint barPaint = new Paint();
    private final Paint referencePaint = new Paint();
    private final TextPaint textPaint = new TextPaint();
    /**
     * Null means no score: the coloured bar is hidden and "--" is shown.
     */
    private Double score;

    public ScoreBar(Context context)
    {
        super(context);
    }

    public ScoreBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    public ScoreBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }

    private void initPaints()
    {
        barPaint.setAntiAlias(true);
        barPaint.setStyle(Paint.Style.STROKE);
        barPaint.setStrokeCap(Paint.Cap.SQUARE);
        barPaint.setStrokeWidth(getResources().getDimension(R.dimen.score_sub_bar_height));
        // Colour follows the rounded score, or 0 when none is set; setScore keeps it in step
        // afterwards.
        barPaint.setColor(Utils.getScoreColor(score == null ? 0 : (int) Math.round(score)));

        referencePaint.setAntiAlias(true);
        referencePaint.setStyle(Paint.Style.STROKE);
        referencePaint.setStrokeCap(Paint.Cap.SQUARE);
        referencePaint.setStrokeWidth(getResources().getDimension(R.dimen.score_sub_bar_ref_height));
        referencePaint.setColor(ContextCompat.getColor(getContext(), R.color.score_sub_color_background));

        textPaint.setAntiAlias(true);
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setTextSize(getResources().getDimension(R.dimen.score_sub_bar_text_size));
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.score_text_color));
        textPaint.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));
    }

    public void animateScore(Double value, int delay)
    {
        // A single value animates up from zero, so each call restarts the bar from empty.
        ValueAnimator animator = ValueAnimator.ofFloat(value.floatValue());
        // Duration grows by 26 ms per point: a score of 80 takes 2080 ms, starting after the given
        // delay in milliseconds.
        animator.setDuration(value.intValue() * 26L);
        animator.setStartDelay(delay);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
        {
            @Override
            public void onAnimationUpdate(ValueAnimator animation)
            {
                Float val = (Float) animation.getAnimatedValue();
                setScore(val.doubleValue());
            }
        });

        animator.start();
    }

    @Override
    public void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The width of "  100" is reserved on the right, so the widest score fits after its
        // two-space gap.
        float endX = textPaint.measureText("  100");
        float trimWidth = getWidth() - endX;

        canvas.drawLine(0, getHeight() / 2f, trimWidth, getHeight() / 2f, referencePaint);

        // A score that rounds to 0 draws no bar, leaving only the reference line.
        if(score != null && Math.round(score) > 0)
        {
            // Length is the rounded score as a percentage of trimWidth: 73.6 rounds to 74, giving
            // 74% of it.
            canvas.drawLine(0, getHeight() / 2f, (Math.round(score)) * (trimWidth / 100f), getHeight() / 2f,
                    barPaint);
        }

        if(score == null)
        {
            // Baseline at (height - ascent) / 2: ascent is negative, so the text's ascent span is
            // centred on the bar line.
            canvas.drawText("  --", trimWidth, (getHeight() - textPaint.ascent()) / 2f, textPaint);
        }
        else
        {
            canvas.drawText("  " + Math.round(score), trimWidth, (getHeight() - textPaint.ascent()) / 2f, textPaint);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Example: bar 6, text 14.5 and padding 8 give (int) 14.5 = 14 plus 8, so 22 px; the width
        // is taken from the spec's size whatever its mode.
        float height = (int) Math.max(getResources().getDimension(R.dimen.score_sub_bar_height),
                getResources().getDimension(R.dimen.score_sub_bar_text_size)) +
                getResources().getDimension(R.dimen.score_sub_bar_padding);

        int finalMeasuredHeight = (int) height;

        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), finalMeasuredHeight);
    }

    public void setScore(Double score)
    {
        this.score = score;

        if(barPaint != null)
        {
            // Recolouring on every update lets the bar change colour as an animated score crosses
            // the bands of getScoreColor.
            barPaint.setColor(Utils.getScoreColor(score == null ? 0 : (int) Math.round(score)));
        }

        invalidate();
    }
}
