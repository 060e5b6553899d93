/*
 * Extends GridView so that, after setExpanded(true), it measures itself tall enough for every row
 * and pins that height in its layout params, for use inside a scrolling parent.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.GridView;

/**
 * ExpandableGridView is utilized as a regular gridview with support for scroll.
 */
public class ExpandableGridView extends GridView {

    private boolean expanded = false;

    public ExpandableGridView(Context context) {
        super(context);
    }

    public ExpandableGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (expanded) {
            // Integer.MAX_VALUE >> 7 is 16,777,215, which fits in a MeasureSpec's size bits; with
            // AT_MOST the grid takes the full height of its rows. setExpanded does not request a
            // layout, so a change shows at the next measure.
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 7, MeasureSpec.AT_MOST));
            ViewGroup.LayoutParams params = getLayoutParams();
            params.height = getMeasuredHeight();
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Sets expanded.
     *
     * @param expanded Expanded true/false
     */
    public void setExpanded(boolean expanded) {
        this.expanded = expanded;
    }
}
