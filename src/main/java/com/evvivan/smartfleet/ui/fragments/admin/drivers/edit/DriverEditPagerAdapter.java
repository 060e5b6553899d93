/*
 * Supplies the pages of a driver edit view pager, with tab titles read from string resources. The
 * page count comes from the title list, so the optional third page exists only when the
 * constructor adds its title.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.edit;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.utility.AppSettings;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * drivers edit page adapter
 */
public class DriverEditPagerAdapter extends FragmentStateAdapter {

    private final ArrayList<String> tabTitles = new ArrayList<>(Arrays.asList(BaseApplication.getAppContext()
            .getString(R.string.driver_edit_tab_basic),
            BaseApplication.getAppContext()
                    .getString(R.string.driver_edit_tab_work)));

    DriverEditPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
        // The setting is read once, when the adapter is built, so changing it later does not
        // change the tab count of an existing adapter.
        if (AppSettings.getInstance()
                .getBoolean("show.additional.driver.columns", false)) {
            this.tabTitles.add(BaseApplication.getAppContext()
                    .getString(R.string.driver_edit_tab_additional_info));
        }
    }

    @Override
    public int getItemCount() {
        return tabTitles.size();
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Positions 0 and 1 map to the basic and work pages and anything higher to the additional
        // info page; with the setting off the count stays 2, so only positions 0 and 1 are
        // requested.
        return position == 0 ? new EditDriverBasicFragment() : position == 1 ? new EditDriverWorkFragment() : new EditDriverAdditionalInfoFragment();
    }

    public ArrayList<String> getTabTitles() {
        return tabTitles;
    }
}
