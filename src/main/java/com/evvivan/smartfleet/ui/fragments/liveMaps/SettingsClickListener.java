/*
 * Opens the live map settings screen from the link in the location-permission dialog. It dismisses
 * that dialog first and clears the fragment's reference to it.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import android.view.View;

import app.AppNavigator;

class SettingsClickListener implements View.OnClickListener {

	final LiveMapFragment fragment;

	SettingsClickListener(LiveMapFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public void onClick(View v) {
		if (fragment.settingsDialog != null) {
			fragment.settingsDialog.dismissDialog();
			fragment.settingsDialog = null;
		}
		AppNavigator.getInstance().navigateTo(new LiveMapSettingsFragment());
	}
}
