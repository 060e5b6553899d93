/*
 * Supplies the three tabs of the asset editor to a ViewPager2 inside a fragment. Titles are read
 * once from the application context when the adapter is built, and their count sets the page
 * count.
 */
package com.evvivan.smartfleet.ui.fragments.admin.assets.edit;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import app.BaseApplication;

import com.evvivan.smartfleet.R;

import java.util.ArrayList;
import java.util.Arrays;

public class EditAssetPagerAdapter extends FragmentStateAdapter {
	private final ArrayList tabTitles = new ArrayList(Arrays
			.asList(BaseApplication.getAppContext().getString(R.string.asset_edit_tab_info), BaseApplication.getAppContext().getString(R.string.asset_edit_tab_associations),
					BaseApplication.getAppContext().getString(R.string.asset_edit_tab_usage)));

	EditAssetPagerAdapter(Fragment fragment) {
		super(fragment);
	}

	@Override
	public int getItemCount() {
		return tabTitles.size();
	}

	@NonNull
	@Override
	public Fragment createFragment(int position) {
		Fragment f = null;
		if (position == 0) {
			f = new EditAssetInfoFragment();
		}
		else if (position == 1) {
			f = new EditAssetDeviceFragment();
		}
		else {
			f = new EditAssetUsageFragment();
		}
		return f;
	}

	public ArrayList getTabTitles() {
		return tabTitles;
	}
}
