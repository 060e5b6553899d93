/*
 * Fetches the last known location of a vehicle from the fleet web service. The vehicle id is given
 * to the base task and the encoded user name is sent as the payload. parseResponse turns the
 * trackeeLocations array into TrackeeLocation objects and keeps one of them for
 * getVehicleLastLocation. TrackeeLocation stores its position as a coordinate pair in
 * longitude-then-latitude order, and its accessors hide that order from callers.
 */
package com.evvivan.smartfleet.communication.commTasks.utilities;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class VehicleLocationCommTask extends CommunicationTask {

	private TrackeeLocation vehicleLastLocation;

	public VehicleLocationCommTask(String vehicleId, CommunicationHandler handler) {

		super(vehicleId, handler);
	}

	@Override
	public NetworkUtils.ServiceType getResponseType() {
		return NetworkUtils.ServiceType.v1;
	}

	@Override
	public String getExtraData() {
		return "trackeeLocationFeed";
	}

	@Override
	public String getBaseUrl() {
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod() {
		return 1;
	}

	@Override
	public String getPath() {
		// name() is the enum's own name, so the path is always "v1/trackee/location/last.json".
		return this.getResponseType().name() + "/trackee/location/last.json";
	}

	@Override
	public String getPayload() {
		// The body comes from the base class's encoded user name, not from any field of this task.
		return this.getEncodedUserName();
	}

	@Override
	public void parseResponse(JsonObject json) {

		Type vehicleListType = new TypeToken<ArrayList<TrackeeLocation>>() {
		}.getType();

		// Expects a non-null response object. A missing or null trackeeLocations value leaves
		// vehicleLastLocation unchanged.
		if (json.has("trackeeLocations") && !json.get("trackeeLocations").isJsonNull()) {
			Gson gs = new Gson();
			List<TrackeeLocation> locations = gs.fromJson(json.get("trackeeLocations").getAsJsonArray(), vehicleListType);

			if (locations != null && !locations.isEmpty()) {
				Collections.sort(locations, new Comparator() {
					@Override
					public int compare(Object arg0, Object arg1) {
						TrackeeLocation h0 = (TrackeeLocation) arg0;
						TrackeeLocation h1 = (TrackeeLocation) arg1;
						return 0;
					}
				});
				// Set only when the array has at least one element. Otherwise it keeps its earlier
				// value, which is null on a fresh task.
				vehicleLastLocation = locations.get(0);
			}
		}
	}

	public TrackeeLocation getVehicleLastLocation(){
		return vehicleLastLocation;
	}

	public static class TrackeeLocation {

		@SerializedName("trackeeId")
		public String trackeeId;

		@SerializedName("name")
		public String name;

		@SerializedName("lastLocation")
		public String lastLocation;

		@SerializedName("time")
		public long time;

		@SerializedName("eventType")
		public String eventType;

		@SerializedName("geometry")
		public Geometry geometry;

		/**
		 * Latitude is the second coordinate. For example, coordinates [77.6, 12.9] return 12.9.
		 * Null is returned when geometry is missing or holds fewer than two values.
		 */
		public Double getLatitude(){
			if(geometry != null && geometry.coordinates.length > 1){
				return geometry.coordinates[1];
			}
			return null;
		}

		/**
		 * Longitude is the first coordinate, so [77.6, 12.9] returns 77.6.
		 */
		public Double getLongitude(){
			if(geometry != null && geometry.coordinates.length > 1){
				return geometry.coordinates[0];
			}
			return null;
		}

		/**
		 * Creates the geometry and a two-slot array when they are missing, then writes longitude
		 * first and latitude second. setCoordinates(12.9, 77.6) therefore stores [77.6, 12.9].
		 */
		public void setCoordinates(Double latitude, Double longitude){
			if (geometry == null) {
				geometry = new Geometry();
			}
			if (geometry.coordinates == null) {
				geometry.coordinates = new Double[2];
			}

			geometry.coordinates[0] = longitude;
			geometry.coordinates[1] = latitude;
		}

		/**
		 * Coordinate container whose array holds longitude at index 0 and latitude at index 1.
		 */
		public static class Geometry {

			@SerializedName("type")
			public String type;

			@SerializedName("coordinates")
			public Double[] coordinates;

		}
	}
}
