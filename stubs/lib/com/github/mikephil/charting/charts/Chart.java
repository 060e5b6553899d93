/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): a plain view that keeps its data; only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.github.mikephil.charting.components.Description;
import com.github.mikephil.charting.components.IMarker;
import com.github.mikephil.charting.components.Legend;
import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.highlight.Highlight;
import com.github.mikephil.charting.listener.OnChartGestureListener;
import com.github.mikephil.charting.listener.OnChartValueSelectedListener;

public abstract class Chart<T extends ChartData<?>> extends ViewGroup {
    protected T mData;
    protected Description mDescription = new Description();
    protected Legend mLegend = new Legend();
    protected XAxis mXAxis = new XAxis();
    protected IMarker mMarker;
    protected Highlight[] mIndicesToHighlight;
    protected OnChartValueSelectedListener mSelectionListener;
    protected OnChartGestureListener mGestureListener;
    protected String mNoDataText = "No chart data available.";
    protected boolean mTouchEnabled = true;
    protected boolean mDrawMarkers = true;

    public Chart(Context context) { super(context); }
    public Chart(Context context, AttributeSet attrs) { super(context, attrs); }
    public Chart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) { }

    public void setData(T data) { mData = data; if (data != null) data.notifyDataChanged(); }
    public T getData() { return mData; }
    public void clear() { mData = null; mIndicesToHighlight = null; invalidate(); }
    public boolean isEmpty() { return mData == null || mData.getEntryCount() <= 0; }
    public void notifyDataSetChanged() { if (mData != null) mData.notifyDataChanged(); }
    public Description getDescription() { return mDescription; }
    public void setDescription(Description d) { mDescription = d; }
    public Legend getLegend() { return mLegend; }
    public XAxis getXAxis() { return mXAxis; }
    public void setMarker(IMarker marker) { mMarker = marker; }
    public IMarker getMarker() { return mMarker; }
    public void setDrawMarkers(boolean enabled) { mDrawMarkers = enabled; }
    public void setNoDataText(String text) { mNoDataText = text; }
    public void setNoDataTextTypeface(android.graphics.Typeface tf) { mNoDataTypeface = tf; }
    protected android.graphics.Typeface mNoDataTypeface;
    public void setTouchEnabled(boolean enabled) { mTouchEnabled = enabled; }
    public void setOnChartValueSelectedListener(OnChartValueSelectedListener l) { mSelectionListener = l; }
    public void setOnChartGestureListener(OnChartGestureListener l) { mGestureListener = l; }
    public OnChartGestureListener getOnChartGestureListener() { return mGestureListener; }
    public Highlight[] getHighlighted() { return mIndicesToHighlight; }
    public boolean valuesToHighlight() { return mIndicesToHighlight != null && mIndicesToHighlight.length > 0; }
    public void highlightValues(Highlight[] highs) { mIndicesToHighlight = highs; invalidate(); }
    public void highlightValue(Highlight high) { highlightValue(high, false); }
    public void highlightValue(Highlight high, boolean callListener) {
        mIndicesToHighlight = high == null ? null : new Highlight[]{high};
        if (callListener && mSelectionListener != null) {
            if (high == null) mSelectionListener.onNothingSelected();
            else mSelectionListener.onValueSelected(mData == null ? null : mData.getEntryForHighlight(high), high);
        }
        invalidate();
    }
    /**
     * Each animate call only redraws at once and ignores the duration, unlike MPAndroidChart,
     * which animates the data in over that time.
     */
    public void animateX(int durationMillis) { invalidate(); }
    public void animateY(int durationMillis) { invalidate(); }
    public void animateXY(int x, int y) { invalidate(); }
    /**
     * All four offsets are ignored here; MPAndroidChart adds them around the chart content.
     */
    public void setExtraOffsets(float left, float top, float right, float bottom) { }
    public static final int PAINT_INFO = 7;
    protected boolean mHighLightPerTapEnabled = true;
    public void setHighlightPerTapEnabled(boolean enabled) { mHighLightPerTapEnabled = enabled; }
    private final android.graphics.Paint mInfoPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    /**
     * Both arguments are ignored; MPAndroidChart replaces the paint that which names, such as
     * PAINT_INFO for the no-data text.
     */
    public void setPaint(android.graphics.Paint p, int which) { }
    /**
     * Returns the one info paint for any value of which; MPAndroidChart returns null when which
     * names no paint.
     */
    public android.graphics.Paint getPaint(int which) { return mInfoPaint; }
}
