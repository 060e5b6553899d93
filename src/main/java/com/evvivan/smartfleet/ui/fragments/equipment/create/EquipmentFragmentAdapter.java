/*
 * Supplies the three pages of the equipment creation flow to a ViewPager2, and builds a new
 * fragment for each position it is asked for.
 */
package com.evvivan.smartfleet.ui.fragments.equipment.create;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class EquipmentFragmentAdapter extends FragmentStateAdapter {

    EquipmentFragmentAdapter(Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        // Position 0 is the identity page, 1 the purchase page, and any other position the
        // lifecycle page.
        return position == 0 ? new CreateEquipmentIdentityFragment()
                : (position == 1 ? new CreateEquipmentPurchaseFragment() :
                new CreateEquipmentLifecycleFragment());
    }

    @Override
    public int getItemCount() {
        return 3;
    }
}
