/*
 * Runnable posted to the UI thread by EquipmentAddressCallback: it stores the resolved formatted
 * address on the callback's equipment, then shows that stored value in the callback's text view.
 */
package com.evvivan.smartfleet.ui.fragments.equipment;

import app.gps.GpsAddress;

/**
 * Class to update the address in UI
 */
class AddressUpdateTask implements Runnable {
	final EquipmentAddressCallback callback;
	final GpsAddress address;

	AddressUpdateTask(EquipmentAddressCallback callback, GpsAddress address) {
		this.callback = callback;
		this.address = address;
	}

	@Override
	public void run() {
		callback.equipment.setLastKnownAddress(address.getFormattedAddress());
		callback.textView.setText(callback.equipment.getLastKnownAddress());
	}
}
