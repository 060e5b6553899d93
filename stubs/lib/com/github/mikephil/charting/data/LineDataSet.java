/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.data;

import android.graphics.drawable.Drawable;

import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import java.util.List;

public class LineDataSet extends DataSet<Entry> implements ILineDataSet {
    public enum Mode { LINEAR, STEPPED, CUBIC_BEZIER, HORIZONTAL_BEZIER }
    private Mode mMode = Mode.LINEAR;
    private float mLineWidth = 2.5f, mCircleRadius = 8f, mCircleHoleRadius = 4f, mCubicIntensity = 0.2f;
    private boolean mDrawCircles = true, mDrawCircleHole = true, mDrawFilled, mDrawHorizontalHighlight = true, mDrawVerticalHighlight = true;
    private int mFillColor = 0xFF8CEAFF, mFillAlpha = 85, mCircleHoleColor = 0xFFFFFFFF;
    private Drawable mFillDrawable;
    private float[] mHighlightDash;

    public LineDataSet(List<Entry> yVals, String label) { super(yVals, label); }

    public void setMode(Mode mode) { mMode = mode; }
    public Mode getMode() { return mMode; }
    /**
     * The width is stored as given; MPAndroidChart clamps it to 0..10 and converts it from dp to
     * pixels.
     */
    public void setLineWidth(float width) { mLineWidth = width; }
    public float getLineWidth() { return mLineWidth; }
    public void setCircleRadius(float radius) { mCircleRadius = radius; }
    public void setCircleHoleRadius(float radius) { mCircleHoleRadius = radius; }
    public void setCircleColor(int color) { setCircleColors(color); }
    /**
     * The colors are ignored, so setCircleColor has no effect either; MPAndroidChart replaces the
     * circle color list.
     */
    public void setCircleColors(int... colors) { }
    public void setCircleHoleColor(int color) { mCircleHoleColor = color; }
    public void setDrawCircles(boolean enabled) { mDrawCircles = enabled; }
    public void setDrawCircleHole(boolean enabled) { mDrawCircleHole = enabled; }
    /**
     * MPAndroidChart clamps the intensity to 0.05..1; this stub keeps any value.
     */
    public void setCubicIntensity(float intensity) { mCubicIntensity = intensity; }
    public void setDrawFilled(boolean filled) { mDrawFilled = filled; }
    public boolean isDrawFilledEnabled() { return mDrawFilled; }
    public void setFillColor(int color) { mFillColor = color; mFillDrawable = null; }
    public void setFillAlpha(int alpha) { mFillAlpha = alpha; }
    public void setFillDrawable(Drawable drawable) { mFillDrawable = drawable; }
    public Drawable getFillDrawable() { return mFillDrawable; }
    public void setDrawHighlightIndicators(boolean enabled) { mDrawHorizontalHighlight = enabled; mDrawVerticalHighlight = enabled; }
    public void setDrawHorizontalHighlightIndicator(boolean enabled) { mDrawHorizontalHighlight = enabled; }
    public void setDrawVerticalHighlightIndicator(boolean enabled) { mDrawVerticalHighlight = enabled; }
    public void enableDashedHighlightLine(float lineLength, float spaceLength, float phase) { mHighlightDash = new float[]{lineLength, spaceLength, phase}; }
    private android.graphics.DashPathEffect mDashPathEffect;
    public void enableDashedLine(float lineLength, float spaceLength, float phase) { mDashPathEffect = new android.graphics.DashPathEffect(new float[]{lineLength, spaceLength}, phase); }
}
