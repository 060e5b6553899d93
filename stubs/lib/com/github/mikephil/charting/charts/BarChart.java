/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): a plain view that keeps its data; only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.BarData;

public class BarChart extends BarLineChartBase<BarData> {
    public BarChart(Context context) { super(context); }
    public BarChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public BarChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }
    private boolean mFitBars;
    public void setFitBars(boolean enabled) { mFitBars = enabled; }
    public void setDrawValueAboveBar(boolean enabled) { }
}
