/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its settings and data; only the members the app calls. */
package com.github.mikephil.charting.components;

public class Legend extends ComponentBase {
    public enum LegendForm { NONE, EMPTY, DEFAULT, SQUARE, CIRCLE, LINE }
    public enum LegendHorizontalAlignment { LEFT, CENTER, RIGHT }
    public enum LegendVerticalAlignment { TOP, CENTER, BOTTOM }
    public enum LegendOrientation { HORIZONTAL, VERTICAL }
    private LegendForm mShape = LegendForm.SQUARE;
    private LegendHorizontalAlignment mHorizontal = LegendHorizontalAlignment.LEFT;
    private LegendVerticalAlignment mVertical = LegendVerticalAlignment.BOTTOM;
    private LegendOrientation mOrientation = LegendOrientation.HORIZONTAL;
    private boolean mWordWrap, mDrawInside;

    /**
     * These setters only store values that nothing in this stub reads, while MPAndroidChart's
     * Legend uses them to place and wrap the legend it draws.
     */
    public void setForm(LegendForm shape) { mShape = shape; }
    public void setHorizontalAlignment(LegendHorizontalAlignment v) { mHorizontal = v; }
    public void setVerticalAlignment(LegendVerticalAlignment v) { mVertical = v; }
    public void setOrientation(LegendOrientation v) { mOrientation = v; }
    public void setWordWrapEnabled(boolean enabled) { mWordWrap = enabled; }
    public void setDrawInside(boolean enabled) { mDrawInside = enabled; }
}
