/*
 * Gson-mapped payload for one safety event. It carries shared when-and-where fields (time,
 * position, speed, address, driver, group, device) plus fields that only some event types fill,
 * such as speed limits, braking speeds, tire pressure, fuel level, engine hours, video links and
 * sensor readings. Boxed fields stay null when their key is missing from the JSON, so callers can
 * tell an absent value from zero; primitive int fields fall back to 0 instead.
 */
package com.evvivan.smartfleet.dbobjects;

import com.evvivan.smartfleet.ui.fragments.safetycam.videos.view.SafetyCamVideos;
import com.google.gson.annotations.SerializedName;

import java.util.List;

public class SafetyEvent {

	/**
	 * One labelled sensor value attached to an event; value and unit are both kept as strings, so
	 * any numeric use needs parsing by the caller.
	 */
	public static class SensorReading {

		@SerializedName("serialNum")
		public String serialNum;

		/**
		 * Bound to the JSON key exactly as spelled, which differs from the field name; renaming
		 * either side alone stops this field from being filled.
		 */
		@SerializedName("sensorTyeId")
		public int sensorTypeId;

		@SerializedName("name")
		public String name;

		@SerializedName("sensorType")
		public String sensorTypeName;

		@SerializedName("value")
		public String value;

		@SerializedName("unit")
		public String unit;

		@SerializedName("displayOrder")
		public int displayOrder;
	}

	@SerializedName("eventName")
	public String eventName;

	@SerializedName("id")
	public String id;

	@SerializedName("tripId")
	public String tripId;

	@SerializedName("trackeeId")
	public String trackeeId;

	@SerializedName("trackeeName")
	public String trackeeName;

	@SerializedName("deviceId")
	public String deviceId;

	@SerializedName("userId")
	public String userId;

	@SerializedName("firstName")
	public String firstName;

	@SerializedName("lastName")
	public String lastName;

	@SerializedName("groupId")
	public String groupId;

	@SerializedName("groupName")
	public String groupName;

	@SerializedName("assetNo")
	public String assetNo;

	@SerializedName("timeZone")
	public String timeZone;

	@SerializedName("displayTimeZone")
	public String displayTimeZone;

	@SerializedName("offset")
	public Long offset;

	@SerializedName("lat")
	public Double lat;

	@SerializedName("lng")
	public Double lng;

	@SerializedName("cog")
	public Float cog;

	@SerializedName("speed")
	public Double speed;

	@SerializedName("locationStoreId")
	public String locationStoreId;

	@SerializedName("address")
	public String address;

	/**
	 * Package-private, unlike the surrounding fields, so only code in this package can read
	 * deviceTypeId and trackeeTypeId; Gson still fills them through reflection.
	 */
	@SerializedName("deviceTypeId")
	Integer deviceTypeId;

	@SerializedName("trackeeTypeId")
	Integer trackeeTypeId;

	@SerializedName("serialNum")
	public String serialNum;


	@SerializedName("dateAndTime")
	public Long dateAndTime;

	@SerializedName("eventType")
	public String eventType;

	@SerializedName("nearestLandmarkName")
	public String nearestLandmarkName;

	@SerializedName("nearestLandmarkId")
	public String nearestLandmarkId;

	@SerializedName("trackeeTagNames")
	public String trackeeTagNames;


	// --------------- event specific properties -------------- //

	//High Speed Event
	@SerializedName("speedLimit")
	public Integer speedLimit;

	@SerializedName("overSpeedAverageSpeed")
	public Integer overSpeedAverageSpeed;

	@SerializedName("overSpeedPeakSpeed")
	public Integer overSpeedPeakSpeed;

	// Tire Pressure Event
	@SerializedName("tirePressureType")
	public int tirePressureType;

	@SerializedName("tyrePressureValue")
	public Integer tyrePressureValue;

	// Hard Brake Event
	@SerializedName("maxBraking")
	public Integer maxBraking;

	@SerializedName("hardbrakeInitialSpeed")
	public Integer hardbrakeInitialSpeed;

	@SerializedName("hardbrakeFinalSpeed")
	public Integer hardbrakeFinalSpeed;

	// Idle Event
	@SerializedName("idlingTime")
	public Integer idlingTime;

	// ODO Event
	@SerializedName("odometerReading")
	public Integer odometerReading;

	@SerializedName("fixQuality")
	public Integer fixQuality;

	//Fuel Refill Event
	@SerializedName("newFuelLevel")
	public Integer newFuelLevel;

	//Engine Hour Start Event
	@SerializedName("assetStartEngineHour")
	public Integer assetStartEngineHour;

	//Engine Hour Stop Event
	@SerializedName("assetEndEngineHour")
	public Integer assetEndEngineHour;

	@SerializedName("videoLink")
	public String videoLink;

	@SerializedName("secondaryVideoLink")
	public String secondaryVideoLink;

	@SerializedName("sensorData")
	public List<SensorReading> sensorData;

	//Tire Pressure Event
	@SerializedName("tirePossition")
	public String tirePosition;

	//Acceleration Event
	@SerializedName("accInitialSpeed")
	public Integer accInitialSpeed;

	@SerializedName("accFinalSpeed")
	public Integer accFinalSpeed;

	//Safety Cam Video
	@SerializedName("snapshotLinks")
	public List<SafetyCamVideos.SnapshotLink> snapshotLinks;

	@SerializedName("distance")
	public Double distance;

	@SerializedName("tripDistance")
	public Double tripDistance;

	/**
	 * No-argument constructor that leaves every field null or 0; Gson fills the fields afterwards.
	 */
	public SafetyEvent() {
	}

}
