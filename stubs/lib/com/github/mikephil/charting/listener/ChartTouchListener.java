/* Stand-in for MPAndroidChart (com.github.PhilJay:MPAndroidChart, not served by the registry): keeps its data; only the members the app calls. */
package com.github.mikephil.charting.listener;

public abstract class ChartTouchListener {
    public enum ChartGesture { NONE, DRAG, X_ZOOM, Y_ZOOM, PINCH_ZOOM, ROTATE, SINGLE_TAP, DOUBLE_TAP, LONG_PRESS, FLING }
}
