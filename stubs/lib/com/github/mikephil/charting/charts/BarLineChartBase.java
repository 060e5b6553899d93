/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): a plain view that keeps its data; only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;

public abstract class BarLineChartBase<T extends ChartData<?>> extends Chart<T> {
    protected YAxis mAxisLeft = new YAxis(YAxis.AxisDependency.LEFT);
    protected YAxis mAxisRight = new YAxis(YAxis.AxisDependency.RIGHT);
    protected boolean mScaleXEnabled = true, mScaleYEnabled = true, mDragEnabled = true, mPinchZoom, mAutoScaleMinMaxEnabled, mDoubleTapToZoomEnabled = true, mDrawGridBackground;
    protected float mVisibleXRangeMaximum = Float.MAX_VALUE, mVisibleXRangeMinimum;
    protected float mLowestVisibleX;

    public BarLineChartBase(Context context) { super(context); }
    public BarLineChartBase(Context context, AttributeSet attrs) { super(context, attrs); }
    public BarLineChartBase(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public YAxis getAxisLeft() { return mAxisLeft; }
    public YAxis getAxisRight() { return mAxisRight; }
    public void setScaleEnabled(boolean enabled) { mScaleXEnabled = enabled; mScaleYEnabled = enabled; }
    public void setScaleXEnabled(boolean enabled) { mScaleXEnabled = enabled; }
    public void setScaleYEnabled(boolean enabled) { mScaleYEnabled = enabled; }
    public boolean isScaleXEnabled() { return mScaleXEnabled; }
    public boolean isScaleYEnabled() { return mScaleYEnabled; }
    public void setDragEnabled(boolean enabled) { mDragEnabled = enabled; }
    public void setPinchZoom(boolean enabled) { mPinchZoom = enabled; }
    public void setDoubleTapToZoomEnabled(boolean enabled) { mDoubleTapToZoomEnabled = enabled; }
    public void setAutoScaleMinMaxEnabled(boolean enabled) { mAutoScaleMinMaxEnabled = enabled; }
    public void setDrawGridBackground(boolean enabled) { mDrawGridBackground = enabled; }
    public void setVisibleXRangeMaximum(float max) { mVisibleXRangeMaximum = max; }
    public void setVisibleXRangeMinimum(float min) { mVisibleXRangeMinimum = min; }
    /**
     * Only stores xValue as the lowest visible x, with no check against the data or the visible
     * range; in MPAndroidChart the viewport is moved and getLowestVisibleX is worked out from it.
     */
    public void moveViewToX(float xValue) { mLowestVisibleX = xValue; invalidate(); }
    public float getLowestVisibleX() { return mLowestVisibleX; }
    public void fitScreen() { mLowestVisibleX = mData == null ? 0 : mData.getXMin(); invalidate(); }
    /**
     * Only redraws: both scale factors and the centre point are ignored, unlike MPAndroidChart,
     * which scales the viewport around that point.
     */
    public void zoom(float scaleX, float scaleY, float x, float y) { invalidate(); }
    protected boolean mHighlightPerDragEnabled = true;
    protected float mMinOffset = 15f;
    public void setHighlightPerDragEnabled(boolean enabled) { mHighlightPerDragEnabled = enabled; }
    public void setMinOffset(float minOffset) { mMinOffset = minOffset; }
}
