/*
 * A ListView that takes every touch away from its rows. Once it is scrolled away from the top, it
 * asks its parent not to intercept the current gesture, so the list keeps scrolling instead of the
 * surrounding container.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.AbsListView;
import android.widget.ListView;

public class BottomSheetListView extends ListView {

    public BottomSheetListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Returns false for a null or empty view. The bottom test can only be true when
     * scrolledFromTop already is, so the result always equals scrolledFromTop.
     */
    public boolean isScrolledFromTop(AbsListView view) {
        boolean res = false;
        if (view != null && view.getChildCount() > 0) {
            boolean scrolledFromTop = !(view.getFirstVisiblePosition() == 0 && view.getChildAt(0).getTop() == 0);
            boolean scrolledFromBottom = scrolledFromTop && (getLastVisiblePosition() == view.getChildCount());
            res = scrolledFromTop || scrolledFromBottom;
        }
        return res;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Returning true means touches go to this view's onTouchEvent rather than to child rows.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (isScrolledFromTop(this)) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return super.onTouchEvent(ev);
    }
}
