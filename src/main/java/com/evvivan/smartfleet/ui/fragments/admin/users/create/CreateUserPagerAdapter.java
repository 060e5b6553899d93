/*
 * Supplies the two form pages: position 0 is the basic page, any other position the work page,
 * with a fixed count of two.
 */
package com.evvivan.smartfleet.ui.fragments.admin.users.create;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

public class CreateUserPagerAdapter extends FragmentStateAdapter {
    CreateUserPagerAdapter(@NonNull Fragment fragment) {
        super(fragment);
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {
        return position == 0 ? new CreateUserBasicFragment() : new CreateUserWorkFragment();
    }

    @Override
    public int getItemCount() {
        return 2;
    }
}
