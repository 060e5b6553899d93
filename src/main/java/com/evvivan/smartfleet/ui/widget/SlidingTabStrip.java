/*
 * Draws, under its row of tab views, an indicator bar for the selected tab and short vertical
 * dividers between neighbouring tabs. The owning layout reports pager scrolls through
 * onViewPagerPageChanged, which stores the page and offset and asks for a redraw. onDraw then
 * places the bar between the selected tab and the next one in proportion to the offset. Colours
 * come from the custom TabColorizer when one is set, otherwise from the inner default colorizer.
 * Either colour setter drops the custom colorizer so that its own colours take effect.
 */
package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The row of tab views inside SlidingTabLayout2. It draws the selected tab's indicator line
 * (sliding with the pager's offset) and the dividers between tabs, in the colorizer's colours.
 */
class SlidingTabStrip extends LinearLayout {

    /**
     * Bar height in dp, turned into pixels once in the constructor.
     */
    private static final int INDICATOR_THICKNESS_DP = 3;
    private static final int DIVIDER_THICKNESS_DP = 1;
    /**
     * Share of the strip's height a divider spans, centred vertically.
     */
    private static final float DIVIDER_HEIGHT = 0.5f;

    private final Paint indicatorPaint = new Paint();
    private final Paint dividerPaint = new Paint();
    private final int indicatorThickness;

    /**
     * When non-null, onDraw uses it instead of the default colorizer.
     */
    private SlidingTabLayout2.TabColorizer customTabColorizer;
    private final SimpleTabColorizer defaultTabColorizer = new SimpleTabColorizer();

    private int selectedPosition;
    /**
     * Fraction of the way from selectedPosition to the next tab, expected between 0 and 1.
     */
    private float selectionOffset;

    SlidingTabStrip(Context context) {
        super(context);
        // A ViewGroup skips onDraw by default, so without this neither bar nor dividers would
        // appear.
        setWillNotDraw(false);
        float density = getResources().getDisplayMetrics().density;
        // Truncated to whole pixels, e.g. density 2.75 gives 3 × 2.75 = 8.25, so 8 px.
        indicatorThickness = (int) (INDICATOR_THICKNESS_DP * density);
        dividerPaint.setStrokeWidth((int) (DIVIDER_THICKNESS_DP * density));
        // Defaults are set here so the default colorizer's arrays are filled before the first
        // draw.
        defaultTabColorizer.setIndicatorColors(0xFF33B5E5);
        defaultTabColorizer.setDividerColors(0x20000000);
    }

    void setCustomTabColorizer(SlidingTabLayout2.TabColorizer customTabColorizer) {
        this.customTabColorizer = customTabColorizer;
        invalidate();
    }

    void setSelectedIndicatorColors(int... colors) {
        // Clearing the custom colorizer makes onDraw fall back to the default one holding these
        // colours.
        customTabColorizer = null;
        defaultTabColorizer.setIndicatorColors(colors);
        invalidate();
    }

    void setDividerColors(int... colors) {
        customTabColorizer = null;
        defaultTabColorizer.setDividerColors(colors);
        invalidate();
    }

    void onViewPagerPageChanged(int position, float positionOffset) {
        selectedPosition = position;
        selectionOffset = positionOffset;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int height = getHeight();
        int childCount = getChildCount();
        SlidingTabLayout2.TabColorizer colorizer =
                customTabColorizer != null ? customTabColorizer : defaultTabColorizer;

        // The position check skips the bar when the reported page has no matching tab view.
        if (colorizer.isIndicatorVisible() && childCount > 0 && selectedPosition < childCount) {
            View selected = getChildAt(selectedPosition);
            int left = selected.getLeft();
            int right = selected.getRight();
            // The last tab has no next tab, so its bar is never blended.
            if (selectionOffset > 0f && selectedPosition < childCount - 1) {
                View next = getChildAt(selectedPosition + 1);
                // Linear blend of the two tabs' edges. With selected 0..100, next 100..250 and
                // offset 0.25, left becomes 25 and right becomes 137.5, truncated to 137.
                left = (int) (selectionOffset * next.getLeft() + (1f - selectionOffset) * left);
                right = (int) (selectionOffset * next.getRight() + (1f - selectionOffset) * right);
            }
            // The colour follows selectedPosition only, so it changes when the position does, not
            // partway through a scroll.
            indicatorPaint.setColor(colorizer.getIndicatorColor(selectedPosition));
            canvas.drawRect(left, height - indicatorThickness, right, height, indicatorPaint);
        }

        // With height 48, the divider is 24 px tall and starts at top 12.
        int dividerHeight = (int) (DIVIDER_HEIGHT * height);
        int top = (height - dividerHeight) / 2;
        // No more than childCount - 1 dividers. With no children this is -1, so the loop does not
        // run.
        int dividers = Math.min(childCount - 1, colorizer.getDividerCount());
        for (int i = 0; i < dividers; i++) {
            View child = getChildAt(i);
            dividerPaint.setColor(colorizer.getDividerColor(i));
            // Drawn at child i's right edge, which is the gap between tab i and tab i + 1.
            canvas.drawLine(child.getRight(), top, child.getRight(), top + dividerHeight, dividerPaint);
        }
    }

    /**
     * Not static, so getChildCount below counts the strip's own tabs.
     */
    private class SimpleTabColorizer implements SlidingTabLayout2.TabColorizer {
        private int[] indicatorColors;
        private int[] dividerColors;

        @Override
        public final int getIndicatorColor(int position) {
            // Colours repeat by position, e.g. two colours and position 3 give colours[1]. It
            // needs at least one colour, since an empty array makes the modulo divide by zero.
            return indicatorColors[position % indicatorColors.length];
        }

        @Override
        public final int getDividerColor(int position) {
            return dividerColors[position % dividerColors.length];
        }

        @Override
        public boolean isIndicatorVisible() {
            return true;
        }

        @Override
        public int getDividerCount() {
            return getChildCount() - 1;
        }

        @Override
        public int getTabCount() {
            return getChildCount();
        }

        void setIndicatorColors(int... colors) {
            // Keeps the array as given, so later changes to it show on the next draw.
            indicatorColors = colors;
        }

        void setDividerColors(int... colors) {
            dividerColors = colors;
        }
    }
}
