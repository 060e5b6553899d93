/* Stand-in for BubbleLayout (com.daasuu:BubbleLayout, not served by the registry): a FrameLayout drawn as a rounded bubble with
 * an arrow on one side; keeps the arrow's direction and position and pads its content clear of the arrow. */
package com.daasuu.bl;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class BubbleLayout extends FrameLayout {
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density = getResources().getDisplayMetrics().density;
    private ArrowDirection arrowDirection = ArrowDirection.LEFT;
    private float arrowWidth = 8 * density, arrowHeight = 8 * density, arrowPosition = 12 * density, cornersRadius = 0;
    private int bubbleColor = 0xFFFFFFFF;

    public BubbleLayout(Context context) { this(context, null); }
    public BubbleLayout(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    /**
     * Only FrameLayout sees attrs; no arrow size, position, direction, corner radius or bubble
     * color is read from layout XML here, unlike the library, which takes them from its layout
     * attributes.
     */
    public BubbleLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setWillNotDraw(false);
        applyPadding();
    }

    public ArrowDirection getArrowDirection() { return arrowDirection; }
    public BubbleLayout setArrowDirection(ArrowDirection direction) { arrowDirection = direction; applyPadding(); invalidate(); return this; }
    public float getArrowPosition() { return arrowPosition; }
    public BubbleLayout setArrowPosition(float position) { arrowPosition = position; invalidate(); return this; }
    public BubbleLayout setArrowWidth(float width) { arrowWidth = width; invalidate(); return this; }
    public BubbleLayout setArrowHeight(float height) { arrowHeight = height; applyPadding(); invalidate(); return this; }
    public BubbleLayout setCornersRadius(float radius) { cornersRadius = radius; invalidate(); return this; }
    public BubbleLayout setBubbleColor(int color) { bubbleColor = color; invalidate(); return this; }

    private void applyPadding() {
        int h = (int) arrowHeight;
        String d = arrowDirection.name();
        setPadding(d.startsWith("LEFT") ? h : 0, d.startsWith("TOP") ? h : 0, d.startsWith("RIGHT") ? h : 0, d.startsWith("BOTTOM") ? h : 0);
    }

    @Override protected void onDraw(Canvas canvas) {
        String d = arrowDirection.name();
        float w = getWidth(), ht = getHeight();
        RectF body = new RectF(d.startsWith("LEFT") ? arrowHeight : 0, d.startsWith("TOP") ? arrowHeight : 0,
                w - (d.startsWith("RIGHT") ? arrowHeight : 0), ht - (d.startsWith("BOTTOM") ? arrowHeight : 0));
        Path p = new Path();
        p.addRoundRect(body, cornersRadius, cornersRadius, Path.Direction.CW);
        boolean horizontal = d.startsWith("TOP") || d.startsWith("BOTTOM");
        float span = horizontal ? w : ht;
        float at = d.endsWith("CENTER") ? span / 2 - arrowWidth / 2 : d.endsWith("RIGHT") && horizontal ? span - arrowPosition - arrowWidth : arrowPosition;
        Path a = new Path();
        if (d.startsWith("BOTTOM")) { a.moveTo(at, body.bottom); a.lineTo(at + arrowWidth / 2, ht); a.lineTo(at + arrowWidth, body.bottom); }
        else if (d.startsWith("TOP")) { a.moveTo(at, body.top); a.lineTo(at + arrowWidth / 2, 0); a.lineTo(at + arrowWidth, body.top); }
        else if (d.startsWith("LEFT")) { a.moveTo(body.left, at); a.lineTo(0, at + arrowWidth / 2); a.lineTo(body.left, at + arrowWidth); }
        else { a.moveTo(body.right, at); a.lineTo(w, at + arrowWidth / 2); a.lineTo(body.right, at + arrowWidth); }
        a.close();
        p.addPath(a);
        paint.setColor(bubbleColor);
        canvas.drawPath(p, paint);
        super.onDraw(canvas);
    }
}
