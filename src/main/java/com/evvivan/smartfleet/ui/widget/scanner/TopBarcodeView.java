package com.evvivan.smartfleet.ui.widget.scanner;

import com.journeyapps.barcodescanner.Size;
import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.util.AttributeSet;

import com.evvivan.smartfleet.R;
import com.journeyapps.barcodescanner.BarcodeView;

public class TopBarcodeView extends BarcodeView {
    private int framingTopOffset;
    private int framingSize;

    public TopBarcodeView(Context context) {
        super(context);
        readAttributes(null);
    }

    /**
     * Index 1 is the top offset (default dp100) and index 0 the frame size (default dp220). The
     * indices follow the order of R.styleable.TopBarcodeView.
     */
    private void readAttributes(AttributeSet attrs) {
        try (TypedArray a = getContext().getTheme().obtainStyledAttributes(attrs, R.styleable.TopBarcodeView, 0, 0)) {
            framingTopOffset = (int) a.getDimension(1, getResources().getDimension(R.dimen.dp100));
            framingSize = (int) a.getDimension(0, getResources().getDimension(R.dimen.dp220));

        }
    }

    /**
     * Always square with framingSize per side, whatever the base view would compute.
     */
    @Override
    public Size getFramingRectSize() {
        return new Size(framingSize, framingSize);
    }

    /**
     * Calculates the framing rect which the UI should draw to show the user where to place the barcode: horizontally
     * centered on the screen, starting at the configured top offset.
     */
    @Override
    protected Rect calculateFramingRect(Rect container, Rect previewFramingRect) {
        Rect framingRect;
        // Example: a 1080 px display with framingSize 660 gives left 210 and right 870.
        int leftOffset = (Resources.getSystem().getDisplayMetrics().widthPixels - framingSize) / 2;
        // The container is copied but all four edges are overwritten, so neither argument affects
        // the result.
        framingRect = new Rect(container);
        framingRect.left = leftOffset;
        framingRect.top = framingTopOffset;
        framingRect.right = Resources.getSystem().getDisplayMetrics().widthPixels - leftOffset;
        framingRect.bottom = getFramingRectSize().height + framingTopOffset;

        return framingRect;
    }

    public TopBarcodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        readAttributes(attrs);
    }

    public TopBarcodeView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(attrs);
    }
}
