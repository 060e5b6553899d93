package com.evvivan.smartfleet.ui.fragments.score.driver;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.RecyclerView;

import app.BaseApplication;

import com.evvivan.smartfleet.R;

/**
 * Coordinator behavior that shrinks the child between minHeight and maxHeight as the sub-score
 * list scrolls up, moving the list with it, and grows it back once the list is at its top.
 */
public class ScoreMovementBehavior extends CoordinatorLayout.Behavior {
    /**
     * Scroll position data.
     */
    private int minHeight = 0, maxHeight = 0;
    private int scrollOffset = 0, scrollRange = 0;

    /**
     * Default constructor for instantiating ScoreMovementBehavior.
     */
    public ScoreMovementBehavior() {
        // Null context and attributes are fine here because both heights are read through the
        // application context.
        this(null, null);
    }

    /**
     * Accepts every nested scroll so the child can react to it.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild,
                                       View target, int nestedScrollAxes) {
        return true;
    }

    /**
     * Accepts every nested scroll so the child can react to it.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, View child, View directTargetChild,
                                 View target, int axes, int type) {
        return true;
    }

    /**
     * Sets the scroll location for the inner scrolling views.
     * @param offset    Scroll offset.
     * @param range     Scroll range.
     */
    public void setScrollPosition(int offset, int range) {
        scrollOffset = offset;
        scrollRange = range;
    }

    /**
     * Constructor used when the behavior is created with layout attributes.
     * @param context   Context passed on to the parent behavior.
     * @param attrs     Attribute set passed on to the parent behavior.
     */
    public ScoreMovementBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);

        // Both heights are fixed at construction; the child is never sized above maxHeight or
        // below minHeight by this behavior.
        maxHeight = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.score_donut_container_height);

        minHeight = BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.score_donut_container_min_height);
    }

    /**
     * Determines whether the child depends on the given view, which is the case only for the sub-score list.
     *
     * @param coordinatorLayout     Coordinate layout parent.
     * @param child                 Child view containing this positioning behavior.
     * @param dependency            Dependency for this view.
     * @return                      Flag indicating whether the child depends on the given view.
     */
    @Override
    public boolean layoutDependsOn(CoordinatorLayout coordinatorLayout, View child, View dependency) {
        return dependency.getId() == R.id.scores_subscore_recycler_view;
    }

    /**
     * Called when a dependency changes; always reports the child as changed.
     *
     * @param coordinatorLayout     Coordinate layout parent.
     * @param child                 Child view containing this positioning behavior.
     * @param dependency            Dependency for this view.
     * @return                      Always true.
     */
    @Override
    public boolean onDependentViewChanged(CoordinatorLayout coordinatorLayout, View child, View dependency) {
        return true;
    }

    /**
     * Shrinks or grows the child and moves the scrolling target by the same amount before the target scrolls.
     *
     * @param coordinatorLayout     Coordinate layout parent.
     * @param child                 Child view containing this positioning behavior.
     * @param target                Scrolling view.
     * @param dx                    Horizontal scroll distance in pixels.
     * @param dy                    Vertical scroll distance in pixels.
     * @param consumed              Output for the pixels consumed by this behavior.
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed) {
        // While the scroll offset has not passed the range, the whole scroll is left to the target
        // and the child keeps its size.
        if (scrollOffset <= scrollRange) {
            consumed[0] = 0;
            consumed[1] = 0;

            return;
        }

        int consumedY = 0;

        // The lower bound follows the scroll position. With maxHeight 300, minHeight 100, offset
        // 150 and range 100, the bound is max(100, 300 - 50) = 250. A 300 px child then gives up
        // 50 px, capped at dy.
        if (dy > 0 && child.getHeight() > minHeight && child.getHeight() > maxHeight - (scrollOffset - scrollRange)) {
            int min = Math.max(minHeight, maxHeight - (scrollOffset - scrollRange));

            consumedY = child.getHeight() - min;

            if (consumedY > dy) {
                consumedY = dy;
            }

            android.view.ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = child.getHeight() - consumedY;
            child.setLayoutParams(params);

            // The target moves up by the same amount the child shrank, so the list stays attached
            // to the child's bottom edge.
            target.setY(target.getY() - consumedY);
        } else if (dy < 0 && child.getHeight() < maxHeight && ((RecyclerView) target).computeVerticalScrollOffset() == 0) {
            consumedY = maxHeight - child.getHeight();

            if (consumedY > Math.abs(dy)) {
                consumedY = Math.abs(dy);
            }

            android.view.ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = child.getHeight() + consumedY;
            child.setLayoutParams(params);

            target.setY(target.getY() + consumedY);

            // Consumed pixels are reported with the sign of dy, so a downward drag reports a
            // negative value.
            consumedY = -consumedY;
        }

        consumed[0] = 0;
        consumed[1] = consumedY;
    }

    /**
     * Same logic as the overload without a type, for the typed nested-scroll callback; keep the
     * two in step. Here a null consumed array is tolerated.
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, View child, View target, int dx, int dy, int[] consumed, int type) {
        if (scrollOffset <= scrollRange) {
            if (consumed != null) {
                consumed[0] = 0;
                consumed[1] = 0;
            }

            return;
        }

        int consumedY = 0;

        if (dy > 0 && child.getHeight() > minHeight && child.getHeight() > maxHeight - (scrollOffset - scrollRange)) {
            int min = Math.max(minHeight, maxHeight - (scrollOffset - scrollRange));

            consumedY = child.getHeight() - min;

            if (consumedY > dy) {
                consumedY = dy;
            }

            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = child.getHeight() - consumedY;
            child.setLayoutParams(params);

            target.setY(target.getY() - consumedY);
        } else if (dy < 0 && child.getHeight() < maxHeight && ((RecyclerView) target).computeVerticalScrollOffset() == 0) {
            consumedY = maxHeight - child.getHeight();

            if (consumedY > Math.abs(dy)) {
                consumedY = Math.abs(dy);
            }

            ViewGroup.LayoutParams params = child.getLayoutParams();
            params.height = child.getHeight() + consumedY;
            child.setLayoutParams(params);

            target.setY(target.getY() + consumedY);

            consumedY = -consumedY;
        }

        if (consumed != null) {
            consumed[0] = 0;
            consumed[1] = consumedY;
        }
    }
}
