/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its settings and data; only the members the app calls. */
package com.github.mikephil.charting.components;

import android.graphics.Typeface;

public abstract class ComponentBase {
    protected boolean mEnabled = true;
    protected float mXOffset = 5f, mYOffset = 5f, mTextSize = 10f;
    protected int mTextColor = 0xFF000000;
    protected Typeface mTypeface;

    public void setEnabled(boolean enabled) { mEnabled = enabled; }
    public boolean isEnabled() { return mEnabled; }
    public void setTextSize(float size) { mTextSize = size; }
    public float getTextSize() { return mTextSize; }
    public void setTextColor(int color) { mTextColor = color; }
    public int getTextColor() { return mTextColor; }
    public void setTypeface(Typeface tf) { mTypeface = tf; }
    public void setXOffset(float x) { mXOffset = x; }
    public void setYOffset(float y) { mYOffset = y; }
}
