/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.List;

public class BarDataSet extends DataSet<BarEntry> {
    public BarDataSet(List<BarEntry> yVals, String label) { super(yVals, label); }
    private int mBarBorderColor = 0xFF000000;
    private float mBarBorderWidth;
    public void setBarBorderColor(int color) { mBarBorderColor = color; }
    public void setBarBorderWidth(float width) { mBarBorderWidth = width; }
}
