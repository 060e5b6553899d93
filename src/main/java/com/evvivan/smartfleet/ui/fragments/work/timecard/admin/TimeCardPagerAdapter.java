/*
 * Supplies the pages of a pager, with one page for each entry in tabTitles, which holds two
 * localized titles read once when the adapter is built. Position 0 creates a TimeCardFragment
 * flagged by the IS_CHILD_FRAGMENT argument, and every other position creates a
 * SupervisorTimeCardFragment; each call returns a new instance.
 */
package com.evvivan.smartfleet.ui.fragments.work.timecard.admin;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.BaseApplication;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.ui.fragments.work.timecard.TimeCardFragment;

import java.util.ArrayList;
import java.util.Arrays;

public class TimeCardPagerAdapter extends FragmentStateAdapter {

	private final ArrayList tabTitles = new ArrayList<>(Arrays.asList(BaseApplication.getAppContext().getString(R.string.timecard_supervisor_tab_self_title), BaseApplication.getAppContext().getString(R.string.timecard_supervisor_tab_driver_title)));

	TimeCardPagerAdapter(@NonNull final Fragment fragment) {
		super(fragment);
	}

	@NonNull
	@Override
	public Fragment createFragment(final int position) {
		Fragment fragment = null;

		if(position == 0) {
			final Bundle args = new Bundle();
			args.putBoolean("IS_CHILD_FRAGMENT", true);

			fragment = new TimeCardFragment();
			fragment.setArguments(args);
		} else {
			fragment = new SupervisorTimeCardFragment();
		}

		return fragment;
	}

	public ArrayList getTabTitles() {
		return tabTitles;
	}

	@Override
	public int getItemCount() {
		return tabTitles.size();
	}
}
