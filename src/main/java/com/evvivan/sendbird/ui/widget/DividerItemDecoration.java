/*
 * Draws a horizontal divider under each child currently attached to a RecyclerView, using the
 * drawable from the theme's listDivider attribute. The drawable is read once in the constructor
 * and reused on every draw pass.
 */
package com.evvivan.sendbird.ui.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Item decoration to draw the dividers on plain recyclerview.
 */
public class DividerItemDecoration extends RecyclerView.ItemDecoration {
    /**
     * A single-attribute array, so index 0 in the constructor refers to listDivider.
     */
    private static final int[] ATTRS = new int[]{android.R.attr.listDivider};

    private final Drawable divider;

    public DividerItemDecoration(Context context) {
        final TypedArray styledAttributes = context.obtainStyledAttributes(ATTRS);
        divider = styledAttributes.getDrawable(0);
        // Recycling comes after getDrawable, because the TypedArray must not be read once it has
        // been returned.
        styledAttributes.recycle();
    }

    @Override
    public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
        // Dividers span the width inside the horizontal padding.
        int left = parent.getPaddingLeft();
        int right = parent.getWidth() - parent.getPaddingRight();

        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);

            RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) child.getLayoutParams();

            // A child with bottom 100, bottom margin 8 and a divider intrinsic height of 2 gives
            // bounds from 108 to 110.
            int top = child.getBottom() + params.bottomMargin;
            int bottom = top + divider.getIntrinsicHeight();

            divider.setBounds(left, top, right, bottom);
            divider.draw(c);
        }
    }
}
