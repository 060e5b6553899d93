/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): a plain view that keeps its data; only the members the app calls. */
package com.github.mikephil.charting.charts;

import android.content.Context;
import android.util.AttributeSet;

import com.github.mikephil.charting.data.PieData;

public class PieChart extends Chart<PieData> {
    private CharSequence mCenterText = "";
    /**
     * These settings are only stored here and nothing in this stub reads them, whereas
     * MPAndroidChart's PieChart uses them when it draws the hole, entry labels and percent values,
     * and when it rotates on touch.
     */
    private boolean mDrawHole = true, mDrawEntryLabels = true, mUsePercentValues, mRotationEnabled = true;
    private float mHoleRadius = 50f, mTransparentCircleRadius = 55f;
    private int mHoleColor;

    public PieChart(Context context) { super(context); }
    public PieChart(Context context, AttributeSet attrs) { super(context, attrs); }
    public PieChart(Context context, AttributeSet attrs, int defStyle) { super(context, attrs, defStyle); }

    public void setCenterText(CharSequence text) { mCenterText = text == null ? "" : text; }
    public CharSequence getCenterText() { return mCenterText; }
    public void setDrawHoleEnabled(boolean enabled) { mDrawHole = enabled; }
    public void setHoleRadius(float percent) { mHoleRadius = percent; }
    public void setTransparentCircleRadius(float percent) { mTransparentCircleRadius = percent; }
    public void setHoleColor(int color) { mHoleColor = color; }
    public void setDrawEntryLabels(boolean enabled) { mDrawEntryLabels = enabled; }
    public void setUsePercentValues(boolean enabled) { mUsePercentValues = enabled; }
    public void setRotationEnabled(boolean enabled) { mRotationEnabled = enabled; }
}
