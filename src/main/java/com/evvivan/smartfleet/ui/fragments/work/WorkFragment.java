/*
 * Builds the Work home screen as a two-column grid of navigation tiles, each added only when its
 * feature flags in the settings cache read true. initViews fills the adapter that the base home
 * fragment obtains through createAdapter. A tile either opens a fragment class directly or runs an
 * action. The time card tile uses an action so the role check happens at tap time: admin and
 * web-admin users go to the admin time card screen and everyone else to the personal one.
 */
package com.evvivan.smartfleet.ui.fragments.work;

import app.AppNavigator;
import app.home.HomeItemAdapter;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.work.form.FormsFragment;
import com.evvivan.smartfleet.ui.fragments.work.jobs.JobListFragment;
import com.evvivan.smartfleet.ui.fragments.work.timecard.TimeCardFragment;
import com.evvivan.smartfleet.ui.fragments.work.timecard.admin.AdminTimeCardFragment;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.pojo.NavItem;

import java.util.ArrayList;
import java.util.List;

public class WorkFragment extends HomeFragment
{
    /**
     * Returns a deferred action instead of a fragment class because the target screen depends on
     * the user's role as read when the tile is tapped, not when the grid is built.
     */
    private Runnable createTimeCardAction()
    {
        return new Runnable() {
            @Override
            public void run()
            {
                UserType userType = UserManager.getUserRole();

                if (userType == UserType.ADMIN || userType == UserType.WEB_ADMIN) {
                    AppNavigator.getInstance().showFragment(new AdminTimeCardFragment());
                } else {
                    AppNavigator.getInstance().showFragment(new TimeCardFragment());
                }
            }
        };
    }

    @Override
    public void initViews()
    {
        ArrayList<NavItem> navItemsList = new ArrayList<>();

        // Both flags must be true, and a missing key reads as false, so an absent setting hides
        // the tile; for example TIME_CARD true with TIME_CARD_CREATE missing shows no time card
        // tile.
        if( SettingsCache.getInstance().getBoolean("TIME_CARD", false)
                && SettingsCache.getInstance().getBoolean("TIME_CARD_CREATE", false) ) {
            navItemsList.add(new NavItem(R.string.timecard_title, R.drawable.work_ic_timesheet,
                    R.drawable.work_ic_timesheet_bg, null, createTimeCardAction()));
        }

        if( SettingsCache.getInstance().getBoolean("JOB", false) ) {
            navItemsList.add(new NavItem(R.string.job_title, R.drawable.work_ic_jobs,
                    R.drawable.work_ic_jobs_bg, null, JobListFragment.class));
        }

        if (SettingsCache.getInstance().getBoolean("FORMS_LITE", false)) {
            navItemsList.add(new NavItem(R.string.forms_title, R.drawable.work_ic_forms,
                    R.drawable.work_ic_forms_bg, null, FormsFragment.class));
        }

        // Hands the filtered list to the adapter; with every flag off the list passed is empty, so
        // the grid has no tiles.
        adapter.setItems(navItemsList);
    }

    @Override
    public String getScreenName()
    {
        return "Work";
    }

    @Override
    public String getFragmentTag()
    {
        return "WorkFragment";
    }

    @Override
    protected boolean isPermissionEnabled()
    {
        return false;
    }

    @Override
    protected boolean isPanicEnabled()
    {
        return false;
    }

    @Override
    protected HomeItemAdapter createAdapter()
    {
        return new HomeItemAdapter(null, false);
    }

    @Override
    protected int getColumnCount()
    {
        return 2;
    }

    @Override
    protected String getScreenTitle()
    {
        return getString(R.string.work_title);
    }
}
