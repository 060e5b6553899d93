/*
 * Draws a vertical dashed line down the horizontal centre of the view. The colour is picked on
 * every draw from the selected state, and setSelected asks for that redraw.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.evvivan.smartfleet.R;

/**
 * The dashed line between a trip row's start and end addresses; drawn in the accent colour while
 * the row is selected.
 */
public class TripListDivider extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public TripListDivider(Context context) {
        this(context, null);
    }

    public TripListDivider(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        // Two dp wide, e.g. 6 px at density 3.
        paint.setStrokeWidth(getResources().getDisplayMetrics().density * 2);
        // Dash and gap are each twice the stroke width, 12 px at density 3. Phase 0 starts with a
        // dash at the top.
        paint.setPathEffect(new DashPathEffect(new float[] {paint.getStrokeWidth() * 2, paint.getStrokeWidth() * 2}, 0));
    }

    @Override
    public void setSelected(boolean selected) {
        super.setSelected(selected);
        // Redraws so onDraw picks the colour for the new state.
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // The colour is read on every draw, so it always matches isSelected.
        paint.setColor(isSelected() ? ContextCompat.getColor(getContext(), R.color.color_accent) : 0xFFBDBDBD);
        float x = getWidth() / 2f;
        canvas.drawLine(x, 0, x, getHeight(), paint);
    }
}
