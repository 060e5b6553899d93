/*
 * Gson-mapped record of one tracking device and the vehicle, group and SIM it is tied to. Identity
 * rests on deviceId alone. equals and hashCode both use only that field, so two records for the
 * same device collide in a set or map even when every other field differs. toString yields just
 * the serial number.
 */
package com.evvivan.smartfleet.dbobjects;

import com.google.gson.annotations.SerializedName;

public class Device {

	@SerializedName("deviceId")
    public String deviceId;

    @SerializedName("serialNum")
    public String serialNum;

    @SerializedName("status")
    public int status;

    @SerializedName("lastContactDate")
    public Long lastContactDate;

    @SerializedName("vehicleId")
    public String vehicleId;

    @SerializedName("vehicleName")
    public String vehicleName;

    @SerializedName("deviceTypeId")
    public int deviceTypeId;

    @SerializedName("deviceVendorId")
    public int deviceVendorId;

    @SerializedName("groupId")
    public String groupId;

    @SerializedName("groupName")
    public String groupName;

    @SerializedName("deviceName")
    public String deviceName;

    @SerializedName("productCodeId")
    public int productCodeId;

    @SerializedName("simNumber")
    public String simNumber;

    @SerializedName("imei_meid")
    public String imeiMeid;

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		Device device = (Device) o;

		// deviceId must be non-null on this object; a null value throws NullPointerException here
		// rather than comparing unequal.
		return deviceId.equals(device.deviceId);

	}

	@Override
	public int hashCode() {
		return deviceId.hashCode();
	}

	@Override
	public String toString() {
		return serialNum;
	}
}
