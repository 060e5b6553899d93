/*
 * Supplies the ViewPager2 pages for creating a driver: basic and work pages always, plus an
 * additional-info page only when the constructor flag is true.
 */
package com.evvivan.smartfleet.ui.fragments.admin.drivers.create;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class CreateDriverPagerAdapter extends FragmentStateAdapter {
    private final boolean showAdditionalInfo;

    CreateDriverPagerAdapter(Fragment fragment, boolean showAdditionalInfo) {
        super(fragment);
        this.showAdditionalInfo = showAdditionalInfo;
    }

    @Override
    public int getItemCount() {
        if (showAdditionalInfo) {
            return 3;
        }

        return 2;
    }

    /**
     * Any position from 2 up gives the additional-info page; with the flag false, getItemCount
     * returns 2, so that page is never requested.
     */
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new CreateDriverBasicFragment();
        } else if (position == 1) {
            return new CreateDriverWorkFragment();
        } else {
            return new CreateDriverAdditionalInfoFragment();
        }
    }
}
