package com.evvivan.smartfleet.ui.widget;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Moves a ViewPager2 to a page. While a smooth move runs the pager counts as locked, and tab taps
 * (SlidingTabLayout2) wait for it to settle.
 */
public final class PagerUtils {

    /** The duration of an animated page change, in ms; 0 jumps without animation. */
    public static final long DEFAULT_DURATION = 300;
    public static final long SMOOTH_SCROLL = DEFAULT_DURATION;
    public static final long smoothScroll = DEFAULT_DURATION;

    private static boolean locked;

    private PagerUtils() {
    }

    public static boolean isLocked() {
        return locked;
    }

    public static void setCurrentItem(final ViewPager2 pager, int item, long duration) {
        if (pager == null) {
            return;
        }
        if (duration <= 0 || pager.getCurrentItem() == item) {
            pager.setCurrentItem(item, false);
            return;
        }
        locked = true;
        final ViewPager2.OnPageChangeCallback callback = new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageScrollStateChanged(int state) {
                if (state == ViewPager2.SCROLL_STATE_IDLE) {
                    locked = false;
                    // Posted: ViewPager2 refuses a callback removed while it dispatches to its callbacks.
                    pager.post(() -> pager.unregisterOnPageChangeCallback(this));
                }
            }
        };
        pager.registerOnPageChangeCallback(callback);
        pager.setCurrentItem(item, true);
        if (pager.getScrollState() == ViewPager2.SCROLL_STATE_IDLE) {
            // The pager ignored the move, so no idle state will arrive.
            locked = false;
            pager.unregisterOnPageChangeCallback(callback);
        }
    }
}
