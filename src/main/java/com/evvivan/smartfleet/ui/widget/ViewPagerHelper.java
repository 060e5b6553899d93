/*
 * Scrolls a ViewPager2 to a page by fake-dragging it across the full pixel distance with a
 * ValueAnimator, so the scroll lasts the given duration. When the drag ends, a pager that has not
 * settled on the target is set there directly.
 */
package com.evvivan.smartfleet.ui.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.view.animation.AccelerateDecelerateInterpolator;

import androidx.viewpager2.widget.ViewPager2;

/**
 * Moves a ViewPager2 to a page with a scroll that lasts a given time (ViewPager2's own smooth scroll
 * has a fixed speed). A pager that is not laid out yet jumps straight to the page.
 */
public final class ViewPagerHelper {

    public static final long DEFAULT_DURATION = 400;

    private ViewPagerHelper() {
    }

    public static void setCurrentItem(final ViewPager2 pager, final int item, long duration) {
        // An unmeasured pager gives width 0, so the distance is 0 and the code takes the jump
        // below.
        final int pageWidth = pager.getWidth() - pager.getPaddingLeft() - pager.getPaddingRight();
        // E.g. from page 1 to page 3 with a 1000 px page width, 2000 px.
        final int distance = (item - pager.getCurrentItem()) * pageWidth;
        // beginFakeDrag is called last, so a drag only begins when an animation will follow to end
        // it.
        if (distance == 0 || duration <= 0 || !pager.beginFakeDrag()) {
            pager.setCurrentItem(item, false);
            return;
        }
        ValueAnimator animator = ValueAnimator.ofInt(0, distance);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            private int previous = 0;

            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                int value = (Integer) animation.getAnimatedValue();
                // Drags by the change since the previous frame, negated so a positive distance
                // moves toward higher pages. Values 0, 300, 700 drag by -300, then -400.
                pager.fakeDragBy(-(value - previous));
                previous = value;
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                pager.endFakeDrag();
                // The drag can settle short of the target page, so this jumps the rest of the way.
                if (pager.getCurrentItem() != item) {
                    pager.setCurrentItem(item, false);
                }
            }
        });
        animator.setInterpolator(new AccelerateDecelerateInterpolator());
        animator.setDuration(duration);
        animator.start();
    }
}
