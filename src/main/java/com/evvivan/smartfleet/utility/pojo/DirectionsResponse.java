/*
 * Gson-mapped classes that mirror the JSON of a directions response, nested from the response down
 * to single steps. A response holds a status and a list of routes. Each route holds legs, and each
 * leg holds the steps that cover it. Points are stored as Location2 latitude/longitude pairs.
 * Distance and Duration each pair a display text with a raw value.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

/**
 * Response object for google directions api.
 */
public class DirectionsResponse {

	public static class Route {

		@SerializedName("summary")
		public String summary;

		@SerializedName("legs")
		public ArrayList<Leg> legs;

		@SerializedName("overview_polyline")
		public Polyline overviewPolyline;

		/**
		 * Gson fills this from a JSON number array. It stays null when the key is absent.
		 */
		@SerializedName("waypoint_order")
		public int[] waypointOrder;

		@SerializedName("copyrights")
		public String copyrights;

		@SerializedName("bounds")
		public Bounds bounds;

		/**
		 * This field is package-private, unlike the public fields around it, so only code in this
		 * package can read it directly.
		 */
		@SerializedName("warnings")
		List<String> warnings;

	}

	public static class Leg {

		@SerializedName("start_address")
		public String startAddress;

		@SerializedName("end_address")
		public String endAddress;

		@SerializedName("distance")
		public Distance distance;

		@SerializedName("duration")
		public Duration duration;

		@SerializedName("start_location")
		public Location2 startLocation;

		@SerializedName("end_location")
		public Location2 endLocation;

		@SerializedName("steps")
		public ArrayList<Step> steps;

	}

	public static class Step {

		@SerializedName("distance")
		public Distance distance;

		@SerializedName("duration")
		public Duration duration;

		@SerializedName("start_location")
		public Location2 startLocation;

		@SerializedName("end_location")
		public Location2 endLocation;

		@SerializedName("html_instructions")
		public String htmlInstructions;

		@SerializedName("polyline")
		public Polyline polyline;

		@SerializedName("travel_mode")
		public String travelMode;

		@SerializedName("maneuver")
		public String maneuver;

	}

	public static class Bounds {

		@SerializedName("northeast")
		public Location2 northeast;

		@SerializedName("southwest")
		public Location2 southwest;

	}

	public static class Location2 {

		/**
		 * The no-argument constructor gives Gson a plain way to create the object before it sets
		 * the fields from JSON.
		 */
		public Location2() {

		}

		public Location2(final double lat, final double lng) {
			this.lat = lat;
			this.lng = lng;
		}

		@SerializedName("lat")
		public double lat;

		@SerializedName("lng")
		public double lng;

	}

	public static class Polyline {

		/**
		 * Holds the encoded point string exactly as received. Nothing in these classes decodes it.
		 */
		@SerializedName("points")
		public String points;

	}

	public static class Distance {

		@SerializedName("text")
		public String text;

		/**
		 * The raw value is parsed as an int here.
		 */
		@SerializedName("value")
		public int value;
	}

	public static class Duration {

		@SerializedName("text")
		public String text;

		/**
		 * The raw value is read as a String here, unlike Distance.value, so callers must parse it
		 * before doing arithmetic.
		 */
		@SerializedName("value")
		public String value;
	}

	@SerializedName("status")
	public String status;

	@SerializedName("routes")
	public List<Route> routes;

	/**
	 * Kept as untyped objects, so Gson fills each entry with generic maps and lists rather than a
	 * dedicated class.
	 */
	@SerializedName("geocoded_waypoints")
	public List<Object> geocodedWaypoints;

}
