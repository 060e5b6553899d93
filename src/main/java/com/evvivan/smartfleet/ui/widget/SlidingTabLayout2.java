package com.evvivan.smartfleet.ui.widget;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import androidx.viewpager2.widget.ViewPager2;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;

import java.util.ArrayList;

/**
 * Tab indicator for a {@link ViewPager2}.
 * <p>
 * When tabs are distributed evenly and fit on the screen, they share the width by layout weight.
 */
public class SlidingTabLayout2 extends HorizontalScrollView {
    /**
     * Allows complete control over the colors drawn in the tab layout. Set with {@link #setCustomTabColorizer(TabColorizer)}.
     */
    public interface TabColorizer {
        /**
         * @param position Position of tabs
         * @return return the color of the indicator used when {@code position} is selected.
         */
        int getIndicatorColor(int position);

        /**
         * @param position Position of tabs
         * @return return the color of the divider drawn to the right of {@code position}.
         */
        int getDividerColor(int position);

        boolean isIndicatorVisible();

        int getDividerCount();

        int getTabCount();
    }

    /**
     * Forwards ViewPager2 callbacks to the optional ViewPager listener after updating the strip.
     * It remembers the last scroll state so onPageSelected can tell a selection made at rest from
     * one made during a drag or settle.
     */
    private final class InternalPageChangeListener extends ViewPager2.OnPageChangeCallback {
        private int scrollState;

        @Override
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            int tabCount = tabStrip.getChildCount();
            // Positions without a matching tab are ignored. This covers callbacks that arrive
            // before the strip is populated, and pagers with more pages than tabs.
            if ((tabCount == 0) || (position < 0) || (position >= tabCount)) {
                return;
            }

            tabStrip.onViewPagerPageChanged(position, positionOffset);

            View selectedTitle = tabStrip.getChildAt(position);
            // The strip scroll follows the drag in proportion. At positionOffset 0.5 on a 200 px
            // tab, the target is 100 px past that tab's left edge.
            int extraOffset = (selectedTitle != null) ? (int) (positionOffset * selectedTitle.getWidth()) : 0;
            scrollToTab(position, extraOffset);

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
            }
        }

        @Override
        public void onPageScrollStateChanged(int state) {
            scrollState = state;

            if (pageChangeListener != null) {
                pageChangeListener.onPageScrollStateChanged(state);
            }
        }

        @Override
        public void onPageSelected(int position) {
            // While dragging or settling, onPageScrolled already moves the indicator and the
            // scroll. Only a selection that arrives while idle needs repositioning here.
            if (scrollState == ViewPager.SCROLL_STATE_IDLE) {
                tabStrip.onViewPagerPageChanged(position, 0f);
                scrollToTab(position, 0);
            }
            // Every tab's selected flag is rewritten, so exactly the tab at position stays
            // selected.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                tabStrip.getChildAt(i).setSelected(i == position);
            }

            if (pageChangeListener != null) {
                pageChangeListener.onPageSelected(position);
            }
        }

    }

    private final SlidingTabStrip tabStrip;

    private ViewPager.OnPageChangeListener pageChangeListener;
    private ViewPager2 viewPager;
    private final InternalPageChangeListener pageChangeCallback = new InternalPageChangeListener();
    private final int titleOffset;

    private int tabViewLayoutId;
    private int tabTitleViewId;

    private int maxTabHeight;
    private int maxTabWidth;

    private boolean distributeEvenly = true;
    private int totalTabWidth = 0;

    public SlidingTabLayout2(Context context) {
        this(context, null);
    }

    public SlidingTabLayout2(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public SlidingTabLayout2(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Disable the Scroll Bar
        setHorizontalScrollBarEnabled(false);

        // Make sure that the Tab Strips fills this View
        setFillViewport(true);

        // 24 dp in pixels; at density 2.0 this is 48 px. scrollToTab leaves this much room to the
        // left of the target tab.
        titleOffset = (int) (24 * getResources().getDisplayMetrics().density);

        tabStrip = new SlidingTabStrip(context);
        tabStrip.setVerticalGravity(Gravity.CENTER_VERTICAL);
        // The strip is the scroll view's only child. setFillViewport stretches it to at least the
        // view's width, which is what lets weighted tabs share that width.
        addView(tabStrip, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Set the {@link TabColorizer} to be used.
     *
     * @param customTabColorizer interface used to provide color for tab selected indicator, divider and so on.
     */
    public void setCustomTabColorizer(TabColorizer customTabColorizer) {
        tabStrip.setCustomTabColorizer(customTabColorizer);
    }

    /**
     * Sets the tab view ID for the positioning of the tab text and views
     *
     * @param layoutResId the resource id of the layout that defines the application defined layout of tabs
     * @param titleId     the resource id of the title view inside that layout
     */
    public void setCustomTabView(int layoutResId, int titleId) {
        // Read only by populateTabStrip, so it takes effect on the next setViewPager call.
        tabViewLayoutId = layoutResId;
        tabTitleViewId = titleId;
    }

    /**
     * Set distribute evenly tab property
     *
     * @param evenly indicates if tabs should be aligned evenly or not
     */
    public void setDistributeEvenly(boolean evenly) {
        // Read only by populateTabStrip, so it must be set before setViewPager.
        distributeEvenly = evenly;
    }

    /**
     * Sets the colors to be used for tab dividers. These colors are treated as a circular array. Providing one color will mean that all tabs are indicated with the same color.
     *
     * @param colors color array for tabs
     */
    public void setDividerColors(int... colors) {
        tabStrip.setDividerColors(colors);
    }

    /**
     * @param maxTabWidth width applied to each tab view
     */
    public void setMaxTabWidth(int maxTabWidth) {
        FileLogger.debug("SlidingTabLayout2", "setMaxTabWidth " + maxTabWidth);
        // Applies to tabs built afterwards. Zero or a negative value keeps each tab's own width.
        this.maxTabWidth = maxTabWidth;
    }

    /**
     * Set the {@link ViewPager.OnPageChangeListener}.
     *
     * @param listener page change listener
     */
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        this.pageChangeListener = listener;
    }

    /**
     * Sets the colors to be used for indicating the selected tab. These colors are treated as a circular array. Providing one color will mean that all items
     * are indicated with the same color.
     *
     * @param colors color array for indicators
     */
    public void setSelectedIndicatorColors(int... colors) {
        tabStrip.setSelectedIndicatorColors(colors);
    }

    /**
     * Set the {@link ViewPager2} for usage with this {@link SlidingTabLayout2}
     * and create one tab per adapter item.
     *
     * @param viewPager       the {@link ViewPager2} which represents the tabs
     * @param tabTextArr      list of tab names for label
     */
    public void setViewPager(ViewPager2 viewPager, ArrayList<String> tabTextArr) {
        tabStrip.removeAllViews();

        if (this.viewPager != null) {
            this.viewPager.unregisterOnPageChangeCallback(pageChangeCallback);
        }
        this.viewPager = viewPager;
        if (viewPager != null) {
            viewPager.registerOnPageChangeCallback(pageChangeCallback);
            populateTabStrip(tabTextArr);
        }
    }

    /**
     * Create a default view to be used for tabs. This is called if no custom tab view layout is set.
     *
     * @param context context
     * @return TextView
     */
    protected TextView createDefaultTabView(Context context) {
        TextView textView = new TextView(context);
        textView.setGravity(Gravity.CENTER);
        textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        textView.setTypeface(Typeface.DEFAULT_BOLD);

        TypedValue outValue = new TypedValue();
        getContext().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
        textView.setBackgroundResource(outValue.resourceId);
        textView.setAllCaps(true);

        int padding = (int) (16 * getResources().getDisplayMetrics().density);
        textView.setPadding(padding, padding, padding, padding);

        return textView;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

        if (viewPager != null) {
            scrollToTab(viewPager.getCurrentItem(), 0);
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Height is always forced to the tallest tab measured in populateTabStrip. Before any tabs
        // are built it is 0, so the view measures zero height.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(maxTabHeight, MeasureSpec.EXACTLY));
    }

    /**
     * One tab is built per adapter item, and each tab takes its text from tabTextArr at the same
     * index. tabTextArr must therefore hold at least getItemCount() entries.
     */
    private void populateTabStrip(ArrayList<String> tabTextArr) {
        // The pager must already have an adapter when setViewPager is called.
        final RecyclerView.Adapter adapter = viewPager.getAdapter();
        TabClickListener tabClickListener = new TabClickListener();
        totalTabWidth = 0;
        for (int i = 0; i < adapter.getItemCount(); i++) {
            View tabView = null;
            TextView tabTitleView = null;

            if (tabViewLayoutId != 0) {
                // If there is a custom tab view layout Id set, try and inflate it
                tabView = LayoutInflater.from(getContext()).inflate(tabViewLayoutId, tabStrip, false);
                // If titleId is not found in the inflated layout, the tab view itself is used as
                // the title when it is a TextView. Otherwise no text is set.
                tabTitleView = tabView.findViewById(tabTitleViewId);
            }

            if (tabView == null) {
                tabView = createDefaultTabView(getContext());
            }

            if (maxTabWidth > 0) {
                // Inflating against tabStrip without attaching gives the custom tab view
                // LinearLayout params to change here.
                ViewGroup.LayoutParams layoutParams = tabView.getLayoutParams();
                if (layoutParams == null) {
                    layoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                }
                layoutParams.width = maxTabWidth;
                tabView.setLayoutParams(layoutParams);
            }

            if (tabTitleView == null && tabView instanceof TextView) {
                tabTitleView = (TextView) tabView;
            }

            if (tabTitleView != null) {
                tabTitleView.setText(tabTextArr.get(i));
            }

            tabView.setOnClickListener(tabClickListener);

            // Tab 0 starts selected, before any onPageSelected callback arrives.
            if (i == 0) {
                tabView.setSelected(true);
            }

            // A spec of 0 is UNSPECIFIED, so this gives the tab's natural size. That size feeds
            // the strip height and the even-distribution check below.
            tabView.measure(0, 0);

            int totalTabHeight = tabView.getMeasuredHeight();
            maxTabHeight = Math.max(maxTabHeight, totalTabHeight);
            totalTabWidth += tabView.getMeasuredWidth();

            tabStrip.addView(tabView);
        }

        if (distributeEvenly) {
            // Adds one dp1 per gap between tabs; 4 tabs add 3 of them.
            totalTabWidth += BaseApplication.getAppContext().getResources().getDimensionPixelSize(R.dimen.dp1) * (adapter.getItemCount()-1);
            // The current activity must be a BaseActivity.
            int screenWidth = ((BaseActivity)AppNavigator.getInstance().getCurrentActivity()).getScreenWidth();
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                View child = tabStrip.getChildAt(i);
                // If the natural widths come within 100 px of the screen width or exceed it, each
                // tab gets an equal screen share as its minimum width and the strip scrolls.
                // Example: screen 1080 and tabs totalling 1000 gives 1000 > 980, so each of 4 tabs
                // is at least 270 px. Otherwise width 0 with weight 1 splits the strip equally.
                if((screenWidth- 100) < totalTabWidth){
                    child.setMinimumWidth(screenWidth / tabStrip.getChildCount());
                }else{
                    ((LinearLayout.LayoutParams) child.getLayoutParams()).width = 0;
                    ((LinearLayout.LayoutParams) child.getLayoutParams()).weight = 1;
                }
            }
        }
    }

    private void scrollToTab(int tabIndex, int positionOffset) {
        final int tabStripChildCount = tabStrip.getChildCount();
        if ((tabStripChildCount == 0) || (tabIndex < 0) || (tabIndex >= tabStripChildCount)) {
            return;
        }

        View selectedChild = tabStrip.getChildAt(tabIndex);
        if (selectedChild != null) {
            int targetScrollX = selectedChild.getLeft() + positionOffset;
            // Only tab 0 at rest scrolls flush to the start. Every other target is pulled back by
            // titleOffset.
            if (tabIndex > 0 || positionOffset > 0) {
                // If we're not at the first child and are mid-scroll, make sure we obey the offset
                targetScrollX -= titleOffset;
            }
            scrollTo(targetScrollX, 0);
        }
    }

    private class TabClickListener implements OnClickListener {
        @Override
        public void onClick(View v) {
            // Taps are ignored while PagerUtils reports the pager locked.
            if (PagerUtils.isLocked()) {
                return;
            }
            // The tapped tab is found by identity among the strip's children. A view that is not
            // in the strip changes nothing.
            for (int i = 0; i < tabStrip.getChildCount(); i++) {
                if (v == tabStrip.getChildAt(i)) {
                    PagerUtils.setCurrentItem(viewPager, i, PagerUtils.smoothScroll);
                    return;
                }
            }
        }
    }
}
