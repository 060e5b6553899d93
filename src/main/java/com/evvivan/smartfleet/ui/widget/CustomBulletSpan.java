package com.evvivan.smartfleet.ui.widget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.Layout;
import android.text.Spanned;
import android.text.style.LeadingMarginSpan;

/**
 * Bullet of a list item: a dot of the given colour, indented, with the text led past it.
 */
public class CustomBulletSpan implements LeadingMarginSpan {
    private final int indentSize;
    private final int leadingSize;
    private final int color;

    public CustomBulletSpan(int indentSize, int leadingSize, int color) {
        this.indentSize = indentSize;
        this.leadingSize = leadingSize;
        this.color = color;
    }

    @Override
    public int getLeadingMargin(boolean first) {
        return indentSize + leadingSize;
    }

    @Override
    public void drawLeadingMargin(Canvas canvas, Paint paint, int x, int dir, int top, int baseline, int bottom,
                                  CharSequence text, int start, int end, boolean first, Layout layout) {
        // The dot goes on the first line of the item only.
        if (((Spanned) text).getSpanStart(this) == start) {
            int oldColor = paint.getColor();
            Paint.Style oldStyle = paint.getStyle();
            paint.setColor(color);
            paint.setStyle(Paint.Style.FILL);
            float radius = leadingSize / 4f;
            canvas.drawCircle(x + dir * (indentSize + radius), (top + bottom) / 2f, radius, paint);
            paint.setColor(oldColor);
            paint.setStyle(oldStyle);
        }
    }
}
