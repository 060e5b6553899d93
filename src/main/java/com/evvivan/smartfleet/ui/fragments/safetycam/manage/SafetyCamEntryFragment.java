/*
 * Shows one entry button. Tapping it takes this screen off the navigator's back stack and opens
 * the Wi-Fi scan screen in its place. Any arguments this fragment received are handed on
 * unchanged, so a flow flag such as the request-video flag reaches the scan screen.
 */
package com.evvivan.smartfleet.ui.fragments.safetycam.manage;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.AppNavigator;

import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;

public class SafetyCamEntryFragment extends FleetBaseFragment {

	@Override
	public void initViews() {

	}

	@Nullable @Override
	public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_safetycam_entry, container, false);

		view.findViewById(R.id.safety_cam_btn_enter).setOnClickListener(new View.OnClickListener() {
			@Override public void onClick(View v) {
				// Popping before showing makes the scan screen replace this one rather than stack
				// on top of it.
				AppNavigator.getInstance().popBackStack();
				SafetyCamScanFragment fragment = new SafetyCamScanFragment();
				Bundle args = SafetyCamEntryFragment.this.getArguments();
				if (args != null) {
					// Handing on the same Bundle lets SafetyCamScanFragment read
					// SAFETY_CAM_REQUEST_VIDEO_FLOW and choose the next screen.
					fragment.setArguments(args);
				}
				AppNavigator.getInstance().showFragment(fragment);
			}
		});

		return view;
	}

	@Override protected String getScreenTitle() {
		return null;
	}

	/**
	 * Returns false for isBackStackEnabled.
	 */
	@Override public boolean isBackStackEnabled() {
		return false;
	}

	@Override public String getTrackingName() {
		return "SafetyCamEntryFragment";
	}

	@Override public String getCategory() {
		return "SafetyCam";
	}
}
