/*
 * Builds the SafetyCam hub screen as navigation tiles on top of the home screen base class.
 * initViews reads feature flags from AppSettings and the user's role to pick which of four tiles
 * appear, always in the order videos, request videos, live stream, manage. Three tiles open a
 * fragment class, while the live-stream tile runs a Runnable.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam;

import android.os.Bundle;

import app.AppNavigator;

import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.manage.SafetyCamEntryFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.SCRequestListFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.CloudRequestVehicleFragment;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideosListFragment;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.pojo.NavItem;
import com.evvivan.smartfleet.utility.AppSettings;

import app.home.HomeItemAdapter;

import java.util.ArrayList;

/**
 * Class for showing safety cam options
 *
 */
public class SafetyCamLandingFragment extends HomeFragment {

	@Override
	protected boolean isPermissionEnabled() {
		return false;
	}

	@Override
	protected int getColumnCount() {
		return 2;
	}

	@Override
	protected boolean isPanicEnabled() {
		return false;
	}

	@Override
	public String getFragmentTag() {
		return "SafetyCamLandingFragment";
	}

	@Override
	public String getScreenName() {
		return "SafetyCam";
	}

	@Override
	protected HomeItemAdapter createAdapter() {
		return new HomeItemAdapter(null, false);
	}

	@Override
	protected String getScreenTitle() {
		return getString(R.string.home_item_title_safetycam);
	}

	/**
	 * The live-stream tile carries this Runnable instead of a fragment class, so it can set
	 * IS_LIVE_STREAM_FLOW in the arguments of CloudRequestVehicleFragment before opening it.
	 */
	private Runnable createLiveStreamAction() {
		return new Runnable() {
			@Override
			public void run() {
				Bundle b = new Bundle();
				b.putBoolean("IS_LIVE_STREAM_FLOW", true);
				CloudRequestVehicleFragment fragment = new CloudRequestVehicleFragment();
				fragment.setArguments(b);
				AppNavigator.getInstance().openFragment(fragment);
			}
		};
	}

	@Override
	public void initViews() {
		ArrayList<NavItem> items = new ArrayList<>();
		// Every flag lookup defaults to false, so a missing setting hides the tile.
		if (AppSettings.getInstance().getBoolean("SAFETYCAM", false) || AppSettings.getInstance().getBoolean("SURFSIGHT", false)) {
			items.add(new NavItem(R.string.safety_cam_videos_title, R.drawable.utils_sc_videos, R.drawable.utils_sc_videos_bg, null, SafetyCamVideosListFragment.class));
		}

		// Each request flag counts only together with its own product flag: REQUEST_VIDEOS with
		// SAFETYCAM, SURFSIGHT_REQUESTED_VIDEOS with SURFSIGHT.
		if ((AppSettings.getInstance().getBoolean("REQUEST_VIDEOS", false) && AppSettings.getInstance().getBoolean("SAFETYCAM", false))
				|| (AppSettings.getInstance().getBoolean("SURFSIGHT_REQUESTED_VIDEOS", false) && AppSettings.getInstance().getBoolean("SURFSIGHT", false))) {
			items.add(new NavItem(R.string.safetycam_request_videos, R.drawable.utils_request_video, R.drawable.utils_request_video_bg, null, SCRequestListFragment.class));
		}
		// For example, a WEB_ADMIN with SURFSIGHT on but SURFSIGHT_LIVE_STREAMING off gets no
		// live-stream tile.
		if ((UserManager.getUserRole() == UserType.ADMIN || UserManager.getUserRole() == UserType.WEB_ADMIN) && AppSettings.getInstance().getBoolean("SURFSIGHT", false)
				&& AppSettings.getInstance().getBoolean("SURFSIGHT_LIVE_STREAMING", false)) {
			items.add(new NavItem(R.string.sc_ls_title, R.drawable.utils_sc_live, R.drawable.utils_sc_live_bg, null, createLiveStreamAction()));
		}

		// Depends on SAFETYCAM alone, so a SURFSIGHT-only account with no other flags sees just
		// the videos tile.
		if (AppSettings.getInstance().getBoolean("SAFETYCAM", false)) {
			items.add(new NavItem(R.string.safety_cam_manage_title, R.drawable.utils_sc_config, R.drawable.utils_sc_settings_bg, null, SafetyCamEntryFragment.class));
		}
		// If no flag is on, the adapter receives an empty list.
		adapter.setItems(items);
	}
}
