/*
 * Vehicle record filled by Gson from JSON. It carries the pairing state, position, driver name and
 * device data for one vehicle. A separate selected flag holds selection state for the UI and has
 * no explicit JSON name.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * POJO class for paired vehicle
 *
 */

public class PairedVehicle {

	@SerializedName("vehicleId")
	public String vehicleId;

	/**
	 * The JSON key "vehicle" maps to vehicleName.
	 */
	@SerializedName("vehicle")
	public String vehicleName;

	@SerializedName("paired")
	public boolean paired;

	@SerializedName("latitude")
	public double latitude;

	@SerializedName("longitude")
	public double longitude;

	@SerializedName("pairedDriverFirstName")
	public String pairedDriverFirstName;

	@SerializedName("pairedDriverLastName")
	public String pairedDriverLastName;

	@SerializedName("pairingStartTime")
	public long pairingStartTime;

	@SerializedName("address")
	public String address;

	@SerializedName("distance")
	public double distance;

	@SerializedName("deviceSerialNumber")
	public String deviceSerialNumber;

	@SerializedName("vehicleType")
	public int vehicleType;

	@SerializedName("licensePlateNum")
	public String licensePlateNum;

	/**
	 * This field has no SerializedName, but Gson still maps non-transient private fields under
	 * their own name, so the key "selected" is read and written too.
	 */
	private boolean selected;

	public boolean isSelected() {
		return selected;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}
}
