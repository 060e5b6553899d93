/*
 * Extends ExpandableListView so that every measure lets it grow to the full height of its rows and
 * stores that height in its layout params, so it does not need to scroll on its own.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

/**
 * ExpandableListViewFullyExpanded is utilized to smart force the list view to be max size.
 */
public class ExpandableListViewFullyExpanded extends ExpandableListView {

    public ExpandableListViewFullyExpanded(Context context) {
        super(context);
    }

    public ExpandableListViewFullyExpanded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ExpandableListViewFullyExpanded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Integer.MAX_VALUE >> 2 is 536,870,911, which fits in a MeasureSpec's 30 size bits;
        // AT_MOST with it sets no practical height limit, whatever the parent passed.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        ViewGroup.LayoutParams params = getLayoutParams();
        params.height = getMeasuredHeight();
    }
}
