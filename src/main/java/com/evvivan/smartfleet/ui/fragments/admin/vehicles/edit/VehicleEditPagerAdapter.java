/*
 * Builds the tab titles for the vehicle edit pager and creates a new fragment for each page
 * position. Info, associations and fuel usage are always present. An additional-info tab is
 * appended only when the constructor is told the vehicle has additional properties.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.edit;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.BaseApplication;

import com.evvivan.smartfleet.R;

import java.util.ArrayList;
import java.util.Arrays;

public class VehicleEditPagerAdapter extends FragmentStateAdapter {
    private final ArrayList<String> tabTitles;

    VehicleEditPagerAdapter(Fragment fragment, boolean hasAdditionalProperties) {
        super(fragment);
        tabTitles = new ArrayList<>(
                Arrays.asList(BaseApplication.getAppContext().getString(R.string.vehicle_edit_tab_info),
                        BaseApplication.getAppContext().getString(R.string.vehicle_edit_tab_associations),
                        BaseApplication.getAppContext().getString(R.string.vehicle_edit_tab_fuel_usage)));

        if (hasAdditionalProperties) {
            tabTitles.add(BaseApplication.getAppContext().getString(R.string.vehicle_edit_tab_additional_info));
        }
    }

    @Override
    public int getItemCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment createFragment(int position) {
        // getItemCount follows the title list, so position 3 is reached only when the fourth tab
        // exists. Any position above 2 yields the additional-info page.
        if (position == 0) {
            return new EditVehicleInfoFragment();
        }
        else if (position == 1) {
            return new EditVehicleDeviceFragment();
        }
        else if(position == 2){
            return new EditVehicleFuelFragment();
        }
        else {

            return new EditVehicleAdditionalInfoFragment();
        }
    }

    /**
     * Returns the field itself, not a copy. Titles are in page order, so index i labels the page
     * that createFragment(i) builds.
     */
    public ArrayList getTabTitles() {
        return this.tabTitles;
    }
}
