/*
 * Supplies the pages of a Hall of Fame pager, two or one depending on splitByRole. The constructor
 * sorts the users once: with the split, drivers go to one list and all other types to the managers
 * list. Without it, the whole list becomes the managers list on a single page. Each page fragment
 * receives its list as a parcelable argument.
 */
package com.evvivan.smartfleet.ui.fragments.halloffame;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;

public class HofPagerAdapter extends FragmentStateAdapter {
    private final boolean splitByRole;
    private final ArrayList allUsers;
    private ArrayList<HofUser> managers;
    private final ArrayList<HofUser> drivers;

    HofPagerAdapter(@NonNull Fragment fragment, ArrayList users, boolean splitByRole) {
        super(fragment);
        this.splitByRole = splitByRole;
        allUsers = users;
        managers = new ArrayList<>();
        drivers = new ArrayList<>();
        distributeUsers();
    }

    // Distribute managers and drivers into separate arrays
    private void distributeUsers() {
        if(allUsers != null) {
            if(splitByRole) {
                for (HofUser p : (ArrayList<HofUser>)allUsers) {
                    // Drivers are recognized by type id alone; every other id, including unknown
                    // ones, lands in the managers list.
                    if(UserType.DRIVER.getId() == p.getUserTypeId()) {
                        drivers.add(p);
                    } else {
                        managers.add(p);
                    }
                }
            } else {
                // Shares the caller's list object rather than copying it; drivers stays empty.
                managers = allUsers;
            }
        }
    }

    @Override
    public int getItemCount() {
        return splitByRole ? 2 : 1;
    }

    @NonNull
    @Override
    public Fragment createFragment(int position) {

        // Position 0 is always the managers page; any other position gets the drivers page, which
        // is only requested when getItemCount returns 2.
        if(position == 0) {
            Bundle args = new Bundle();
            args.putParcelableArrayList("HOF_MANAGERS_LIST", managers);

            Fragment hofFragment = new HofManagersFragment();
            hofFragment.setArguments(args);
            return hofFragment;
        } else {
            Bundle args = new Bundle();
            args.putParcelableArrayList("HOF_DRIVERS_LIST", drivers);

            Fragment hofFragment = new HofDriverFragment();
            hofFragment.setArguments(args);
            return hofFragment;
        }
    }
}
