/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.data;

public class PieData extends ChartData<PieDataSet> {
    public PieData() { super(); }
    public PieData(PieDataSet dataSet) { super(dataSet); }
    public PieDataSet getDataSet() { return getDataSetByIndex(0); }
}
