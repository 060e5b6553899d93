/*
 * Receives a reverse-geocoding result for one equipment row and, when an address was found, hands
 * it to an AddressUpdateTask on the UI thread, which caches it on the equipment and writes it into
 * the row's text view. A null result leaves the row unchanged.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import android.widget.TextView;

import app.AppNavigator;
import app.gps.GpsAddress;
import app.gps.ReverseGeocoder;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.dbobjects.equipments.EtEquipment;

/**
 * Equipment reverse geocode address
 */
 class EquipmentAddressCallback implements ReverseGeocoder.AddressCallback {
	final EquipmentSearchExpandableAdapter adapter;

	final EtEquipment equipment;

	final TextView textView;

	EquipmentAddressCallback(EquipmentSearchExpandableAdapter adapter, EtEquipment equipment, TextView textView) {
		this.adapter = adapter;
		this.equipment = equipment;
		this.textView = textView;
	}

	@Override
	public void onAddressResolved(GpsAddress gpsAddress) { //Reverse geocode
		if (gpsAddress != null) {
			// Exceptions thrown while posting to the UI thread are logged here rather than passed
			// back to the geocoder's caller.
			try {
				AppNavigator.getInstance().runOnUiThread(new AddressUpdateTask(this, gpsAddress));
			} catch (Exception e) {
				FileLogger.error("EquipmentSearchExpandableAdapter", "Error while processing reverse geocode address", e);
			}
		}
	}
}
