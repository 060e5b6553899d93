/*
 * Applies a reverse-geocoded address once it has been posted through AppNavigator. Nothing is
 * touched unless an address came back and the fragment is still attached and resumed. In that case
 * the formatted address is cached on the trackee, so later info windows skip the lookup, and the
 * label is rebuilt from it.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import app.gps.GpsAddress;

import com.evvivan.framework.util.FileLogger;

class AddressLookupUpdate implements Runnable {

	final AddressLookupCallback callback;
	final GpsAddress address;

	AddressLookupUpdate(AddressLookupCallback callback, GpsAddress address) {
		this.callback = callback;
		this.address = address;
	}

	@Override
	public void run() {
		if ((this.address != null) && (this.callback.fragment.getActivity() != null) && this.callback.fragment
				.isResumed()) {
			callback.trackee.address = this.address.getFormattedAddress();
			this.callback.addressView
					.setText(LiveMapFilter.buildStyledLabel(this.callback.trackee.nearestLandmarkName,
							this.address.getFormattedAddress()));
			// Google Maps draws an info window as a one-time snapshot, so the new text only
			// appears after the window is hidden and shown again.
			if ((this.callback.fragment.selectedMarker != null) && (this.callback.fragment.selectedMarker.isInfoWindowShown())) {
				FileLogger.debug(this.callback.fragment.getLogTag(), "Reopening the info window.");
				this.callback.fragment.selectedMarker.hideInfoWindow();
				this.callback.fragment.selectedMarker.showInfoWindow();
			}
		}
	}
}
