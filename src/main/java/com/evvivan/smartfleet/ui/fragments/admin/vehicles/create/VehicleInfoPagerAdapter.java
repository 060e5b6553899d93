/*
 * Supplies the pages of the vehicle-creation pager as child fragments of the given fragment: basic
 * info, device, fuel and, only when the flag is set, additional info.
 */
package com.evvivan.smartfleet.ui.fragments.admin.vehicles.create;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;

import androidx.viewpager2.adapter.FragmentStateAdapter;

public class VehicleInfoPagerAdapter extends FragmentStateAdapter {

    private final boolean includeAdditionalInfo;

    VehicleInfoPagerAdapter(@NonNull Fragment fragment, boolean includeAdditionalInfo) {
        super(fragment);
        this.includeAdditionalInfo = includeAdditionalInfo;
    }

    @Override
    public int getItemCount() {
        // With the flag off, the count is 3, so position 3 is never requested.
        return includeAdditionalInfo ? 4 : 3;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        if (position == 0) {
            return new CreateVehicleInfoFragment();
        } else if (position == 1) {
            return new CreateVehicleDeviceFragment();
        } else if (position == 2) {
            return new CreateVehicleFuelFragment();
        } else {
            return new CreateVehicleAdditionalInfoFragment();
        }
    }
}
