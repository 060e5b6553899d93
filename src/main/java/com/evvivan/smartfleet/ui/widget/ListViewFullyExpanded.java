package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ListView;

/**
 * ListViewFullyExpanded is a list view measured to the full height of its rows, for lists inside
 * a scrolling parent.
 */
public class ListViewFullyExpanded extends ListView {

    public ListViewFullyExpanded(Context context) {
        super(context);
    }

    public ListViewFullyExpanded(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ListViewFullyExpanded(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The largest size a MeasureSpec holds, so every row is measured.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST));
        ViewGroup.LayoutParams params = getLayoutParams();
        if (params != null) {
            params.height = getMeasuredHeight();
        }
    }
}
