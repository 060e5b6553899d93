/*
 * Hosts two time card pages in a ViewPager2 with sliding tabs and passes screen-level calls on to
 * them. getCurrentPage treats pager position 0 as the TimeCardFragment page and position 1 as the
 * SupervisorTimeCardFragment page, and finds each one among the child fragments by its type.
 * initViews, isFullScreen and onReturnedToForeground go to those pages. The firstLoad flag is set
 * in onCreate and cleared at the end of onCreateView, so only the first view creation hides the
 * progress indicator and selects the second tab.
 */
package com.evvivan.smartfleet.ui.fragments.work.timecard.admin;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.work.timecard.TimeCardFragment;
import com.evvivan.smartfleet.ui.widget.SlidingTabLayout2;

public class AdminTimeCardFragment extends FleetBaseFragment {

    /**
     * True from onCreate until the end of the first onCreateView, so a later view recreation
     * neither hides the progress indicator nor selects the second tab.
     */
    private boolean firstLoad = false;

    private View rootView;

    private SlidingTabLayout2 tabLayout;
    private ViewPager2 viewPager;

    /**
     * Finds the child pages by type, since the child fragment list follows creation order rather
     * than pager order.
     */
    private Fragment getTimeCardPage() {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof TimeCardFragment) {
                return f;
            }
        }
        return null;
    }

    /**
     * Same lookup by type as getTimeCardPage, and null while the pager has not created that page
     * yet.
     */
    private Fragment getSupervisorPage() {
        for (Fragment f : getChildFragmentManager().getFragments()) {
            if (f instanceof SupervisorTimeCardFragment) {
                return f;
            }
        }
        return null;
    }

    /**
     * Returns null for any position other than 0 or 1, or when the page for the position does not
     * exist yet, so callers must check for null.
     */
    private FleetBaseFragment getCurrentPage() {
        int position = viewPager.getCurrentItem();
        FleetBaseFragment fragment = null;

        if (position == 0) {
            fragment = (TimeCardFragment) getTimeCardPage();
        } else if (position == 1) {
            fragment = (SupervisorTimeCardFragment) getSupervisorPage();
        }

        return fragment;
    }

    @Override
    public void initViews() {
        // Call the init views of the child pages
        FleetBaseFragment timecard = (FleetBaseFragment) getTimeCardPage();
        // Each page is null-checked because the pager creates pages as it needs them and initViews
        // can run before either page exists.
        if (timecard != null) {
            timecard.initViews();
        }

        FleetBaseFragment supervisor = (FleetBaseFragment) getSupervisorPage();
        if (supervisor != null) {
            supervisor.initViews();
        }
    }


    @Override
    public String getFragmentName() {
        return AdminTimeCardFragment.class.getSimpleName();
    }

    @Override
    public String getAnalyticsScreenName() {
        return "AdminTimeCard";
    }

    void setupViewPager(boolean showSupervisorTab) {
        viewPager = rootView.findViewById(R.id.timecard_viewpager);
        // A limit of 2 keeps both pages alive next to the current one, so both lookups in
        // initViews can still find them after the user switches tabs.
        viewPager.setOffscreenPageLimit(2);

        TimeCardPagerAdapter adapter = new TimeCardPagerAdapter(this);
        viewPager.setAdapter(adapter);

        tabLayout = rootView.findViewById(R.id.timecard_sliding_tabs);
        tabLayout.setCustomTabView(R.layout.chat_home_tabs_view, R.id.chat_tabs_textview);
        // The tab titles come from the same adapter, so the tabs line up with the pages by
        // position.
        tabLayout.setViewPager(viewPager, adapter.getTabTitles());

        // Index 1 is the supervisor page in getCurrentPage's mapping.
        if (showSupervisorTab) {
            viewPager.setCurrentItem(1);
        }
    }

    void setupTabColorizer() {
        // Returns the same colors for every position, hides the indicator and reports zero
        // dividers.
        SlidingTabLayout2.TabColorizer colorizer = new SlidingTabLayout2.TabColorizer() {
            @Override
            public int getIndicatorColor(int pos) {
                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_accent_light);
            }

            @Override
            public boolean isIndicatorVisible() {
                return false;
            }

            @Override
            public int getTabCount() {
                return 6;
            }

            @Override
            public int getDividerColor(int pos) {
                return ContextCompat.getColor(BaseApplication.getAppContext(), R.color.color_primary);
            }

            @Override
            public int getDividerCount() {
                return 0;
            }
        };
        // Needs tabLayout, which setupViewPager assigns, so setupViewPager must run first.
        tabLayout.setCustomTabColorizer(colorizer);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        firstLoad = true;
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        rootView = inflater.inflate(
                R.layout.fragment_admin_timecard, container,
                false);

        if (firstLoad) {
            AppNavigator.getInstance().hideProgress();
        }

        // firstLoad is still true here on the first creation, which makes the pager open on the
        // second tab.
        setupViewPager(firstLoad);
        setupTabColorizer();

        firstLoad = false;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public boolean isFullScreen() {
        // Reports false when no page is current, otherwise whatever the visible page reports.
        FleetBaseFragment currentFragment = getCurrentPage();
        return currentFragment != null && currentFragment.isFullScreen();
    }

    @Override
    protected String getScreenTitle() {
        return getString(R.string.timecard_title);
    }

    @Override
    public void onReturnedToForeground() {
        // Only the visible page is told about the return to the foreground.
        FleetBaseFragment currentFragment = getCurrentPage();
        if (currentFragment != null) {
            currentFragment.onReturnedToForeground();
        }
    }
}
