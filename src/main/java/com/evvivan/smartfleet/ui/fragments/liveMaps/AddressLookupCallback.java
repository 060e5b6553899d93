/*
 * Receives a reverse-geocoded address and hands it to AddressLookupUpdate, posted through
 * AppNavigator, which applies it to the trackee and the info-window label; the fragment, trackee
 * and text view are kept so that later step knows what to update.
 */
package com.evvivan.smartfleet.ui.fragments.liveMaps;

import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import android.widget.TextView;

import app.AppNavigator;

/**
 * The three fields are package-visible so AddressLookupUpdate can reach them.
 */
class AddressLookupCallback implements ReverseGeocoder.AddressCallback {

	final LiveMapFragment fragment;
	final Trackee trackee;
	final TextView addressView;

	AddressLookupCallback(LiveMapFragment fragment, Trackee trackee, TextView addressView) {
		this.fragment = fragment;
		this.trackee = trackee;
		this.addressView = addressView;
	}

	@Override
	public void onAddressResolved(GpsAddress address) {
		AppNavigator.getInstance().post(new AddressLookupUpdate(this, address));
	}
}
