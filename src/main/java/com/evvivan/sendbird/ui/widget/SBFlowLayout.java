/*
 * Arranges children left to right in rows, wrapping to a new row when the next child, with its
 * horizontal margins, no longer fits in the width inside the padding. onMeasure measures each
 * child, adds up row widths and heights to report the layout's own size, and may widen the chosen
 * expanded view by the space left on its row. onLayout then rebuilds the rows from the measured
 * sizes into three parallel lists, re-measures children with MATCH_PARENT height to their row
 * height, and places each child. Both passes cast child params to FlowLayoutParams, so children
 * must carry that type.
 */
package com.evvivan.sendbird.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A flow layout view group.
 */
public class SBFlowLayout extends ViewGroup {

    /**
     * Stretches the width of the view to fill the avaiable space.
     * @param view current view.
     * @param widthMeasureSpec width measure spec.
     * @param currentTotalWidth total width used by the rest of the views.
     */
    private void stretchWidth(View view, int widthMeasureSpec, int currentTotalWidth) {
        // The new exact width is the measured width plus the space left on the row: measured 100,
        // available 500 and 380 used on the row gives 220. The current measured height-and-state
        // value is passed as is for the height.
        int adjustedWidthSpec = MeasureSpec.makeMeasureSpec(view.getMeasuredWidth() +
                (widthMeasureSpec - currentTotalWidth), MeasureSpec.EXACTLY);
        view.measure(adjustedWidthSpec, view.getMeasuredHeightAndState());
    }

    @Override
    protected FlowLayoutParams generateDefaultLayoutParams() {
        // Both dimensions fill the parent; in onLayout a MATCH_PARENT height stretches the child
        // to its row height.
        return new FlowLayoutParams(FlowLayoutParams.MATCH_PARENT, FlowLayoutParams.MATCH_PARENT);
    }

    @Override
    public FlowLayoutParams generateLayoutParams(AttributeSet attrs) {
        return new FlowLayoutParams(getContext(), attrs);
    }

    @Override
    protected FlowLayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return new FlowLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        // Only FlowLayoutParams pass this check, so ViewGroup converts any other params through
        // generateLayoutParams(ViewGroup.LayoutParams) when a child is added, which keeps the
        // casts in both passes valid.
        return super.checkLayoutParams(p) && p instanceof FlowLayoutParams;
    }

    /**
     * Filled only in onLayout; each entry is a List<View> for one row, and index i matches the
     * same index in lineHeights and lineOffsets.
     */
    private final List lineViews = new ArrayList();

    /**
     * Height of each row: the tallest child height plus that child's vertical margins, stored
     * boxed.
     */
    private final List lineHeights = new ArrayList();

    /**
     * Left x of each row, which onLayout always sets to the left padding.
     */
    private final List lineOffsets = new ArrayList();

    /**
     * Stays null until setExpandedView is called; onMeasure stretches it only when it comes at or
     * before the child that overflows the row, or the last child.
     */
    private View expandedView;

    /**
     * Initialize with default values.
     */
    public SBFlowLayout(Context context) {
        super(context);
    }

    /**
     * Initialize with attribute set and default style.
     */
    public SBFlowLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Initialize with attributes set and style.
     * @param context application context.
     * @param attrs attribute set.
     * @param defStyleAttr style attributes.
     */
    public SBFlowLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Sets the view that will be stretched to fill available space.
     * @param expandedView view which will be stretched.
     * @return this instance.
     */
    public SBFlowLayout setExpandedView(View expandedView) {
        // Only onMeasure reads this field, so the change shows on the next measure pass; returns
        // this for chaining.
        this.expandedView = expandedView;

        return this;
    }

    /**
     * Perform view layout to position views in appropriate lines.
     */
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Each layout pass rebuilds the rows from scratch.
        lineViews.clear();
        lineHeights.clear();
        lineOffsets.clear();
        // Wrapping is tested against the view width inside the padding, while each line starts at
        // the left padding.
        int width = getWidth() - getPaddingLeft() - getPaddingRight();

        int lineHeight = 0;

        int lineWidth = 0;

        // This local shadows the field: it holds the row being built, while this.lineViews
        // collects finished rows.
        List<View> lineViews = new ArrayList<View>();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);

            // GONE children take no space and are not placed.
            if (child.getVisibility() == View.GONE) {
                continue;
            }

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();

            // With a width of 300 and 250 used, a 40-wide child with margins of 5 and 5 totals 300
            // and stays on the row, while a 41-wide one wraps. If the first visible child is wider
            // than the width on its own, an empty row of height 0 is stored before it.
            boolean newLine = lineWidth + childWidth + lp.leftMargin + lp.rightMargin > width;

            if (newLine) {
                this.lineHeights.add(lineHeight);
                this.lineViews.add(lineViews);
                this.lineOffsets.add(this.getPaddingLeft());
                lineViews = new ArrayList<View>();
                lineWidth = 0;
                lineHeight = 0;
            }

            lineWidth += childWidth + lp.leftMargin + lp.rightMargin;
            // Row height is the largest child height plus its top and bottom margins.
            lineHeight = Math.max(lineHeight, childHeight + lp.bottomMargin + lp.topMargin);
            lineViews.add(child);
        }

        // No overflowing child closes the last row, so it is stored here; with no visible children
        // a single empty row of height 0 is stored.
        this.lineHeights.add(lineHeight);
        this.lineViews.add(lineViews);
        this.lineOffsets.add(this.getPaddingLeft());

        int lineVerticalOffset = this.getPaddingTop();
        int lineCount = this.lineViews.size();
        for (int i = 0; i < lineCount; i++) {
            lineHeight = (int) this.lineHeights.get(i);
            lineViews = (List<View>) this.lineViews.get(i);
            int childLeft = (int) this.lineOffsets.get(i);
            int viewCount = lineViews.size();
            for (int j = 0; j < viewCount; j++) {
                View child = lineViews.get(j);
                if (child.getVisibility() != View.GONE) {
                    FlowLayoutParams lp = (FlowLayoutParams) child
                            .getLayoutParams();

                    // The width mode is chosen here: MATCH_PARENT keeps the measured width
                    // exactly, a fixed width uses lp.width exactly, and WRAP_CONTENT uses the
                    // measured width as an upper bound.
                    if (lp.height == FlowLayoutParams.MATCH_PARENT) {
                        // The child keeps the width it was given during measure.
                        int matchWidth = child.getMeasuredWidth();
                        int matchWidthSpec = MeasureSpec.AT_MOST;

                        if (lp.width == FlowLayoutParams.MATCH_PARENT) {
                            matchWidth = child.getMeasuredWidth();
                            matchWidthSpec = MeasureSpec.EXACTLY;
                        } else if (lp.width >= 0) {
                            matchWidth = lp.width;
                            matchWidthSpec = MeasureSpec.EXACTLY;
                        }

                        // A row height of 60 with margins of 4 and 6 gives an exact height of 50.
                        int matchHeight = lineHeight - lp.topMargin - lp.bottomMargin;

                        child.measure(
                                MeasureSpec.makeMeasureSpec(matchWidth, matchWidthSpec),
                                MeasureSpec.makeMeasureSpec(matchHeight, MeasureSpec.EXACTLY));
                    }

                    // Sizes are read after the possible re-measure above.
                    int childWidth = child.getMeasuredWidth();
                    int childHeight = child.getMeasuredHeight();

                    // Children are top-aligned within the row, offset only by their own margins.
                    child.layout(childLeft + lp.leftMargin, lineVerticalOffset
                            + lp.topMargin, childLeft + childWidth + lp.leftMargin,
                            lineVerticalOffset + childHeight + lp.topMargin);

                    childLeft += childWidth + lp.leftMargin + lp.rightMargin;
                }
            }
            // The next row starts below this one by this row's height.
            lineVerticalOffset += lineHeight;
        }
    }

    /**
     * Determine the ideal measurements for the layout child views, stretching the expanded view
     * when the next view overflows the available space.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The default size set by super is replaced by setMeasuredDimension at the end.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // Available width excludes horizontal padding, while available height is the full spec
        // size.
        int widthAvailable = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int heightAvailable = MeasureSpec.getSize(heightMeasureSpec);
        int widthForMeasurement = widthAvailable;
        int heightForMeasurement = heightAvailable;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int currentLineHeight = 0;
        int currentLineWidth = 0;
        int longestLineWidth = 0;
        // Starts with the vertical padding, so the reported height includes it.
        int currentHeight = getPaddingTop() + getPaddingBottom();
        boolean stretchAvailable = false;
        int childCount = getChildCount();
        // The row in progress is closed when i reaches this index, even when that last child is
        // GONE.
        int childCountIndex = childCount - 1;

        for (int i = 0; i < childCount; i++) {
            View child = getChildAt(i);
            // This check comes before the GONE test, so reaching the expanded view enables
            // stretching even when it is GONE.
            if (child == expandedView) {
                stretchAvailable = true;
            }
            if (child.getVisibility() == View.GONE) {
                if (i == childCountIndex) {
                    longestLineWidth = Math.max(longestLineWidth, currentLineWidth);
                    currentHeight += currentLineHeight;
                }

                continue;
            }

            int previousWidth = currentLineWidth;
            // This measure uses the width already taken on the row; the child is measured again
            // below with specs built from its params.
            measureChildWithMargins(child, widthMeasureSpec, previousWidth, heightMeasureSpec, currentHeight);

            FlowLayoutParams lp = (FlowLayoutParams) child.getLayoutParams();

            // Width: MATCH_PARENT is exact at the available width minus margins, negative values
            // such as WRAP_CONTENT are at most the available width, and a fixed width is exact.
            int childWidthSpec = MeasureSpec.EXACTLY;
            int childHeightSpec = MeasureSpec.AT_MOST;
            widthForMeasurement = widthAvailable;
            heightForMeasurement = heightAvailable;
            if (lp.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                widthForMeasurement = widthAvailable - (lp.leftMargin + lp.rightMargin);
            } else if (lp.width < 0) {
                widthForMeasurement = widthAvailable;
                childWidthSpec = MeasureSpec.AT_MOST;
            } else {
                widthForMeasurement = lp.width;
            }

            // Height is exact for a fixed size, otherwise at most the available height, or
            // unspecified with size 0 when the parent's height is unspecified.
            if (lp.height >= 0) {
                heightForMeasurement = lp.height;
                childHeightSpec = MeasureSpec.EXACTLY;
            } else {
                if (heightMode == MeasureSpec.UNSPECIFIED) {
                    heightForMeasurement = 0;
                    childHeightSpec = MeasureSpec.UNSPECIFIED;
                }
            }

            int childHeightMeasureSpec = MeasureSpec.makeMeasureSpec(heightForMeasurement, childHeightSpec);

            child.measure(
                    MeasureSpec.makeMeasureSpec(widthForMeasurement, childWidthSpec),
                    childHeightMeasureSpec);

            // previousWidth now holds the row width if this child is added to it.
            previousWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;

            // With 400 available and 300 used on the row, a 150-wide child overflows; if the
            // expanded view came earlier and is not this child, it grows by 100, and the child
            // starts a new row.
            if (previousWidth > widthAvailable) {
                // resize expanded view to fit the view.
                if (stretchAvailable && child != expandedView) {
                    this.stretchWidth(expandedView, widthAvailable, currentLineWidth);
                    stretchAvailable = false;
                }

                longestLineWidth = Math.max(longestLineWidth, currentLineWidth);
                currentHeight += currentLineHeight;
                currentLineHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                currentLineWidth = child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
            } else {
                // The child fits, so the row keeps its new width and possibly a larger height.
                currentLineHeight = Math.max(currentLineHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
                currentLineWidth = previousWidth;
            }

            // The last child closes the final row, and an expanded view not yet stretched fills
            // the space left on that row.
            if (i == childCountIndex) {
                longestLineWidth = Math.max(longestLineWidth, currentLineWidth);
                currentHeight += currentLineHeight;

                if (stretchAvailable) {
                    this.stretchWidth(expandedView, widthAvailable, currentLineWidth);
                    stretchAvailable = false;
                }
            }
        }

        longestLineWidth = longestLineWidth + getPaddingLeft() + getPaddingRight();
        // Under EXACTLY, the reported width is the full size from the spec, including padding.
        widthForMeasurement = (widthMode == MeasureSpec.EXACTLY) ? MeasureSpec.getSize(widthMeasureSpec) : longestLineWidth;
        // Under EXACTLY the spec's height is reported; otherwise the sum of row heights plus
        // vertical padding.
        heightForMeasurement = (heightMode == MeasureSpec.EXACTLY) ? heightAvailable : currentHeight;

        setMeasuredDimension(widthForMeasurement, heightForMeasurement);
    }

    /**
     * A distinct subclass of MarginLayoutParams so that checkLayoutParams can tell this layout's
     * own params apart from others.
     */
    @SuppressWarnings("WeakerAccess")
    public static class FlowLayoutParams extends MarginLayoutParams {

        /**
         * Access constructor inherited from {@link MarginLayoutParams}.
         *
         * @param c context.
         * @param attrs attribute set.
         */
        public FlowLayoutParams(Context c, AttributeSet attrs) {
            super(c, attrs);
        }

        /**
         * Access constructor inherited from {@link MarginLayoutParams}.
         * @param width width of the param.
         * @param height height of the param.
         */
        public FlowLayoutParams(int width, int height) {
            super(width, height);
        }

        /**
         * Access constructor inherited from {@link MarginLayoutParams}.
         * @param source layout param.
         */
        public FlowLayoutParams(LayoutParams source) {
            // The inherited constructor takes width and height from the source, so margins start
            // at zero.
            super(source);
        }
    }

}
