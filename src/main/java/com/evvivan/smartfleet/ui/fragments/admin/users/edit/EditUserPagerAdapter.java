/*
 * Supplies the two pages of the user edit pager: position 0 builds EditUserBasicFragment and every
 * other position builds EditUserWorkFragment. The page count is the size of the tab title list, so
 * titles and pages must be changed together.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.edit;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.BaseApplication;

import com.evvivan.smartfleet.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * User edit pager adapter for the basic and work tabs
 */

public class EditUserPagerAdapter extends FragmentStateAdapter {

    /**
     * Titles in tab order, read once from string resources when the adapter is made.
     */
    private final ArrayList tabTitles;

    EditUserPagerAdapter(Fragment fragment) {
        super(fragment);
        tabTitles = new ArrayList<>(Arrays.asList(BaseApplication.getAppContext().getString(R.string.driver_edit_tab_basic),
                                                  BaseApplication.getAppContext().getString(R.string.driver_edit_tab_work)));
    }

    @Override
    public int getItemCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new EditUserBasicFragment();
        }
        return new EditUserWorkFragment();
    }

    public ArrayList getTabTitles() {
        return tabTitles;
    }
}
