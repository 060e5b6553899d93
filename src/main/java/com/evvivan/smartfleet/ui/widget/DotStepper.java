/*
 * Sizes itself from the step count and draws one dot per step, splitting the view's width into
 * equal cells with a dot centred in each; only the dot whose 1-based index equals stepNumber is
 * opaque white.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * A row of step dots (setTotalSteps, three by default) with the current step drawn filled and the others faded.
 * Steps count from 1; setStepNumber outside 1..count fills none.
 */
public class DotStepper extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int stepCount = 3;
    private int stepNumber = 1;

    public DotStepper(Context context) {
        super(context);
    }

    public DotStepper(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotStepper(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Width depends on the count, so a new layout pass is requested as well as a redraw.
     */
    public void setTotalSteps(int stepCount) {
        this.stepCount = stepCount;
        requestLayout();
        invalidate();
    }

    public void setStepNumber(int stepNumber) {
        this.stepNumber = stepNumber;
        invalidate();
    }

    public int getStepNumber() {
        return stepNumber;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        float density = getResources().getDisplayMetrics().density;
        // 16 dp per dot and 12 dp tall; at density 2 three dots ask for 96 by 24 px, which
        // resolveSize may shrink to the parent's limit.
        int width = (int) (stepCount * 16 * density);
        int height = (int) (12 * density);
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cell = getWidth() / (float) stepCount;
        // With 96 by 24 px and three steps: cell 32, radius min(32, 24) / 4 = 6, centres at 16, 48
        // and 80.
        float radius = Math.min(cell, getHeight()) / 4f;
        for (int i = 1; i <= stepCount; i++) {
            paint.setColor(i == stepNumber ? Color.WHITE : Color.argb(96, 255, 255, 255));
            canvas.drawCircle(cell * (i - 0.5f), getHeight() / 2f, radius, paint);
        }
    }
}
