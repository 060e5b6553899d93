/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.data;

import java.util.List;

public class PieDataSet extends DataSet<PieEntry> {
    private float mSliceSpace, mSelectionShift = 18f;

    public PieDataSet(List<PieEntry> yVals, String label) { super(yVals, label); }
    public void setSliceSpace(float space) { mSliceSpace = space; }
    public void setSelectionShift(float shift) { mSelectionShift = shift; }
}
