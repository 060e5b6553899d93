/*
 * Draws a step counter: a "current/total" label on the left and a horizontal bar with round caps
 * to its right, with a white track and an accent or gradient fill proportional to current over
 * total. setStepInfo supplies the immutable Info and triggers a redraw. Paints are set up on
 * attach, before the first draw.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Shader;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvivan.framework.util.FontLoader;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.evvivan.smartfleet.utility.FontFace;

import java.io.Serializable;

public class StepBar extends View {

    private final TextPaint textPaint = new TextPaint();
    private final Paint backgroundPaint = new Paint();
    private final Paint progressPaint = new Paint();
    /**
     * Must be set through setStepInfo before the first draw, because onDraw reads its fields
     * without a null check.
     */
    private Info stepInfo;

    public StepBar(Context context) {
        super(context);
    }

    public StepBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StepBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    private void initPaints() {
        textPaint.setColor(ContextCompat.getColor(getContext(), R.color.text_color));
        textPaint.setStyle(Paint.Style.FILL);
        textPaint.setAntiAlias(true);
        textPaint.setTextSize(getResources().getDimensionPixelSize(R.dimen.step_value_text_size));
        textPaint.setTextAlign(Paint.Align.LEFT);
        textPaint.setTypeface(FontLoader.load(FontFace.PROXIMANOVA_SEMI_BOLD.getName()));

        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.STROKE);
        // Round caps extend each line end by half the stroke width. This is why onDraw pulls the
        // end in by that amount.
        backgroundPaint.setStrokeCap(Paint.Cap.ROUND);
        backgroundPaint.setAntiAlias(true);
        backgroundPaint.setStrokeWidth(getResources().getDimension(R.dimen.step_value_stroke_width));

        progressPaint.setColor(ContextCompat.getColor(getContext(), R.color.color_accent));
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setAntiAlias(true);
        progressPaint.setStrokeWidth(getResources().getDimension(R.dimen.step_value_stroke_width));
    }

    /**
     * Initialize paints
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The paints get their colors and sizes only here, so drawing before attach would use
        // default paints.
        initPaints();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The width of the sample label sets where the bar starts. Labels wider than the sample
        // can overlap the bar.
        float step = textPaint.measureText(" 3/5  ");

        // For example, width 250 with stroke 20 gives end 240. With step 40, current 3 and total
        // 5, progress is 40 + 200 / 5 * 3 = 160. If current is above total, the fill runs past
        // end.
        float end = getWidth() - backgroundPaint.getStrokeWidth() / 2;
        // end is a float, so this is not integer division. The length is measured from step and
        // scaled to the span between step and end. A total of 0
        // gives an infinite or NaN length.
        float progress = step + (end - step) / stepInfo.total * stepInfo.current;
        if (stepInfo.colors != null) {
            // The gradient spans step..progress, so all colors appear across the filled part.
            // Without colors, the shader is cleared.
            progressPaint.setShader(new LinearGradient(step, 0, progress, 0, stepInfo.colors, null, Shader.TileMode.CLAMP));
        } else {
            progressPaint.setShader(null);
        }

        // ascent is negative, so (height - ascent) / 2 puts the baseline below the middle by half
        // the text's ascent, which centers the label vertically.
        canvas.drawText(stepInfo.current + "/" + stepInfo.total, 0, (getHeight() - textPaint.ascent()) / 2, textPaint);
        // The track is drawn first so the fill covers it from step to progress.
        canvas.drawLine(step, getHeight() / 2f, end, getHeight() / 2f, backgroundPaint);
        canvas.drawLine(step, getHeight() / 2f, progress, getHeight() / 2f, progressPaint);

    }

    public void setStepInfo(Info stepInfo) {
        this.stepInfo = stepInfo;
        invalidate();
    }

    /**
     * Immutable step data. The colors array is stored as given, so a caller that changes it later
     * alters what the next draw shows.
     */
    public static class Info implements Serializable, EscapeObfuscation {
        private final int current;
        private final int total;
        private final int[] colors;

        public Info(int current, int total, int[] colors) {
            this.current = current;
            this.total = total;
            this.colors = colors;
        }

        public int[] getColors() {
            return colors;
        }

        public int getCurrent() {
            return current;
        }

        public int getTotal() {
            return total;
        }
    }

}
