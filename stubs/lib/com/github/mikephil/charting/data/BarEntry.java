/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.data;

public class BarEntry extends Entry {
    public BarEntry(float x, float y) { super(x, y); }
    public BarEntry(float x, float y, Object data) { super(x, y, data); }
}
