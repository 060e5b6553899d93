/*
 * Feeds a ViewPager2 with the detail pages of one equipment. The overview tab is always present,
 * and a location tab is added when the equipment has a BLE id or a last contact time. The size of
 * tabTitles drives getItemCount, and each page gets a fresh bundle that carries the equipment.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.ArrayList;

public class EquipmentDetailPagerAdapter extends FragmentStateAdapter {

    private final EtEquipment equipment;

    private final ArrayList tabTitles;

    EquipmentDetailPagerAdapter(Fragment fragment, EtEquipment equipment) {
        super(fragment);
        this.equipment = equipment;

        // Add tab titles
        tabTitles = new ArrayList<String>();

        tabTitles.add(BaseApplication.getAppContext().getString(R.string.equipment_detail_tab_overview));

        // Either a BLE id or a recorded contact time is enough to offer location history.
        if (!AppUtils.isBlankString(equipment.getBleId()) || equipment.getLastContactedTime() != null) {
            tabTitles.add(BaseApplication.getAppContext().getString(R.string.equipment_detail_tab_location));
        }
    }

    @Override
    public int getItemCount() {
        return tabTitles.size();
    }

    @Override
    public Fragment createFragment(int position) {
        Bundle bundle = new Bundle();
        bundle.putSerializable("KEY_EQUIPMENT", equipment);

        switch (position) {
            case 0:
                Fragment fragment = null;

                // With a single tab, the overview fragment is asked to show its own title.
                if (getItemCount() == 1) {
                    bundle.putBoolean("KEY_EQ_DETAIL_SHOW_TITLE", true);
                }
                fragment = new EquipmentDetailOverviewFragment();
                fragment.setArguments(bundle);
                return fragment;
            // default falls through to case 1, so every position other than 0 yields the location
            // page.
            default:
            case 1:
                fragment = new EquipmentDetailLocationHistoryFragment();
                fragment.setArguments(bundle);
                return fragment;
        }
    }

    public ArrayList getTabTitles() {
        return tabTitles;
    }
}
