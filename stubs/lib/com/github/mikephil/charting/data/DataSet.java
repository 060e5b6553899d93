/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.data;

import android.graphics.Typeface;

import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.formatter.ValueFormatter;

import java.util.ArrayList;
import java.util.List;

public abstract class DataSet<T extends Entry> {
    protected List<T> mEntries;
    private String mLabel;
    protected List<Integer> mColors = new ArrayList<>();
    protected List<Integer> mValueColors = new ArrayList<>();
    protected ValueFormatter mValueFormatter;
    protected float mValueTextSize = 17f;
    protected Typeface mValueTypeface;
    protected boolean mDrawValues = true, mHighlightEnabled = true, mVisible = true, mDrawIcons = true;
    protected YAxis.AxisDependency mAxisDependency = YAxis.AxisDependency.LEFT;
    protected int mHighLightColor = 0xFFBB73;

    public DataSet(List<T> entries, String label) {
        mEntries = entries == null ? new ArrayList<>() : entries;
        mLabel = label;
        mColors.add(0xFF8CEAFF);
        mValueColors.add(0xFF000000);
    }

    public List<T> getValues() { return mEntries; }
    public void setValues(List<T> values) { mEntries = values; }
    public int getEntryCount() { return mEntries.size(); }
    public T getEntryForIndex(int index) { return mEntries.get(index); }
    public int getEntryIndex(Entry e) { return mEntries.indexOf(e); }
    public boolean addEntry(T e) { return e != null && mEntries.add(e); }
    public boolean removeEntry(T e) { return mEntries.remove(e); }
    public void clear() { mEntries.clear(); }
    public String getLabel() { return mLabel; }
    public void setLabel(String label) { mLabel = label; }
    public float getXMin() { float m = Float.MAX_VALUE; for (T e : mEntries) m = Math.min(m, e.getX()); return m; }
    public float getXMax() { float m = -Float.MAX_VALUE; for (T e : mEntries) m = Math.max(m, e.getX()); return m; }
    public float getYMin() { float m = Float.MAX_VALUE; for (T e : mEntries) m = Math.min(m, e.getY()); return m; }
    public float getYMax() { float m = -Float.MAX_VALUE; for (T e : mEntries) m = Math.max(m, e.getY()); return m; }
    /**
     * A linear scan keeps the entry with the smallest x distance, and the first entry wins ties,
     * so unsorted entries still work; MPAndroidChart binary-searches entries it expects sorted by
     * x.
     */
    public T getEntryForXValue(float x) { T best = null; for (T e : mEntries) if (best == null || Math.abs(e.getX() - x) < Math.abs(best.getX() - x)) best = e; return best; }

    public void setColor(int color) { mColors.clear(); mColors.add(color); }
    public void setColors(List<Integer> colors) { mColors = new ArrayList<>(colors); }
    public void setColors(int... colors) { mColors.clear(); for (int c : colors) mColors.add(c); }
    public List<Integer> getColors() { return mColors; }
    public int getColor() { return mColors.get(0); }
    public int getColor(int index) { return mColors.get(index % mColors.size()); }
    public void setValueTextColor(int color) { mValueColors.clear(); mValueColors.add(color); }
    public void setValueTextColors(List<Integer> colors) { mValueColors = new ArrayList<>(colors); }
    /**
     * The size is stored as given; MPAndroidChart converts it from dp to pixels.
     */
    public void setValueTextSize(float size) { mValueTextSize = size; }
    public void setValueTypeface(Typeface tf) { mValueTypeface = tf; }
    public void setValueFormatter(ValueFormatter f) { mValueFormatter = f; }
    public ValueFormatter getValueFormatter() { return mValueFormatter; }
    public void setDrawValues(boolean enabled) { mDrawValues = enabled; }
    public boolean isDrawValuesEnabled() { return mDrawValues; }
    public void setDrawIcons(boolean enabled) { mDrawIcons = enabled; }
    public void setHighlightEnabled(boolean enabled) { mHighlightEnabled = enabled; }
    public boolean isHighlightEnabled() { return mHighlightEnabled; }
    public void setHighLightColor(int color) { mHighLightColor = color; }
    public void setVisible(boolean visible) { mVisible = visible; }
    public void setAxisDependency(YAxis.AxisDependency d) { mAxisDependency = d; }
    /**
     * MPAndroidChart starts both at Float.NaN, so the legend's own form size and line width apply;
     * here they start at fixed values.
     */
    protected float mFormSize = 8f, mFormLineWidth = 3f;
    protected android.graphics.DashPathEffect mFormLineDashEffect;
    public void setFormSize(float size) { mFormSize = size; }
    public void setFormLineWidth(float width) { mFormLineWidth = width; }
    public void setFormLineDashEffect(android.graphics.DashPathEffect effect) { mFormLineDashEffect = effect; }
}
