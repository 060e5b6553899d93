/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.data;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineData extends ChartData<LineDataSet> {
    public LineData() { super(); }
    public LineData(LineDataSet... dataSets) { super(dataSets); }
    @SuppressWarnings("unchecked")
    public LineData(List<? extends ILineDataSet> dataSets) { super((List<LineDataSet>) (List<?>) dataSets); }
}
