/* Stand-in for MultiImageView (com.github.stfalcon:multiimageview, not served by the registry): an ImageView that keeps up to
 * four bitmaps and draws them as one picture (side by side, then in quarters), clipped to its shape. */
package com.stfalcon.multiimageview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import java.util.ArrayList;
import java.util.List;

public class MultiImageView extends ImageView {
    public enum Shape { CIRCLE, RECTANGLE, NONE }

    private final List<Bitmap> bitmaps = new ArrayList<>();
    private Shape shape = Shape.NONE;
    private int rectCorners = 100;

    public MultiImageView(Context context) { super(context); }
    public MultiImageView(Context context, AttributeSet attrs) { super(context, attrs); }

    public void addImage(Bitmap bitmap) {
        if (bitmap == null || bitmaps.size() >= 4) return;
        bitmaps.add(bitmap);
        invalidate();
    }

    public void clear() { bitmaps.clear(); invalidate(); }
    public List<Bitmap> getImages() { return new ArrayList<>(bitmaps); }
    public Shape getShape() { return shape; }
    public void setShape(Shape shape) { this.shape = shape; invalidate(); }
    public void setRectCorners(int corners) { rectCorners = corners; invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        if (bitmaps.isEmpty()) { super.onDraw(canvas); return; }
        int w = getWidth(), h = getHeight();
        canvas.save();
        if (shape != Shape.NONE) {
            Path clip = new Path();
            float r = shape == Shape.CIRCLE ? Math.min(w, h) / 2f : rectCorners;
            clip.addRoundRect(new RectF(0, 0, w, h), r, r, Path.Direction.CW);
            canvas.clipPath(clip);
        }
        int n = bitmaps.size();
        for (int i = 0; i < n; i++) {
            Rect dst;
            if (n == 1) dst = new Rect(0, 0, w, h);
            else if (n == 2) dst = new Rect(i * w / 2, 0, (i + 1) * w / 2, h);
            else if (n == 3 && i == 0) dst = new Rect(0, 0, w / 2, h);
            else if (n == 3) dst = new Rect(w / 2, (i - 1) * h / 2, w, i * h / 2);
            else dst = new Rect((i % 2) * w / 2, (i / 2) * h / 2, (i % 2 + 1) * w / 2, (i / 2 + 1) * h / 2);
            canvas.drawBitmap(bitmaps.get(i), null, dst, null);
        }
        canvas.restore();
    }
}
