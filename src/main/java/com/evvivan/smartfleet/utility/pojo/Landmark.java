/*
 * Gson-filled landmark that answers every MapItem query from its own JSON fields. This lets
 * landmarks be sorted by distance and shown as map markers through the base class. Only the
 * distance is converted on the way out. The other getters return their fields unchanged.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.google.gson.annotations.SerializedName;

/**
 * POJO for landmark object
 */
public class Landmark extends MapItem {

	@SerializedName("landmarkId")
	public String landmarkId;

	@SerializedName("name")
	public String name;

	@SerializedName("address")
	public String address;

	@SerializedName("latitude")
	public double latitude;

	@SerializedName("longitude")
	public double longitude;

	@SerializedName("radiusUnit")
	public String radiusUnit;

	@SerializedName("radius")
	public double radius;

	/**
	 * Stored as received. getDistanceMeters scales it by 1000 before MapItem compares items.
	 */
	@SerializedName("distance")
	public double distance;

	@SerializedName("iconURL")
	public String iconUrl;

	/**
	 * firstName, lastName and email, like radius and radiusUnit, are filled from JSON but not used
	 * by any method here.
	 */
	@SerializedName("firstName")
	public String firstName;

	@SerializedName("lastName")
	public String lastName;

	@SerializedName("phoneNumber")
	public String phoneNumber;

	@SerializedName("email")
	public String email;

	@Override
	public String getAddress() {
		return address;
	}

	@Override
	public String getPhoneNumber() {
		return phoneNumber;
	}

	/**
	 * Multiplies the stored value by 1000, so 2.5 becomes 2500.0. MapItem.compareDistance orders
	 * landmarks by this scaled value.
	 */
	@Override
	public double getDistanceMeters() {
		return distance * 1000;
	}

	@Override
	public String getIconUrl() {
		return iconUrl;
	}

	@Override
	public double getLatitude() {
		return latitude;
	}

	@Override
	public double getLongitude() {
		return longitude;
	}

	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the JSON landmarkId, which MapItem.getId also exposes.
	 */
	@Override
	public String getLandmarkId() {
		return landmarkId;
	}
}
