/* Stand-in for LoaderView (com.elyeproj.libraries:loaderviewlibrary, not served by the registry): a TextView that shows a grey
 * placeholder bar until it holds text; resetLoader() empties it and brings the bar back. */
package com.elyeproj.loaderviewlibrary;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.widget.TextView;

public class LoaderTextView extends TextView {
    private final Paint rectPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LoaderTextView(Context context) { this(context, null); }
    public LoaderTextView(Context context, AttributeSet attrs) { this(context, attrs, 0); }
    public LoaderTextView(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); rectPaint.setColor(0xFFEBEBEB); }

    public boolean isLoading() { return TextUtils.isEmpty(getText()); }
    public void resetLoader() { if (!isLoading()) { setText(""); invalidate(); } }
    public void setRectColor(int color) { rectPaint.setColor(color); invalidate(); }

    @Override protected void onDraw(Canvas canvas) {
        if (isLoading()) canvas.drawRect(getPaddingLeft(), getPaddingTop(), getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), rectPaint);
        else super.onDraw(canvas);
    }
}
