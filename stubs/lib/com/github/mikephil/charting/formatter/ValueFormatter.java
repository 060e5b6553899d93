/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.formatter;

import com.github.mikephil.charting.components.AxisBase;
import com.github.mikephil.charting.data.BarEntry;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.PieEntry;

public abstract class ValueFormatter {
    public String getFormattedValue(float value) { return String.valueOf(value); }
    public String getAxisLabel(float value, AxisBase axis) { return getFormattedValue(value); }
    public String getBarLabel(BarEntry barEntry) { return getFormattedValue(barEntry.getY()); }
    public String getPointLabel(Entry entry) { return getFormattedValue(entry.getY()); }
    public String getPieLabel(float value, PieEntry pieEntry) { return getFormattedValue(value); }
}
