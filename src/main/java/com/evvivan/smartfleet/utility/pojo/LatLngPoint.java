/*
 * Serializable holder for a named point whose coordinates may be absent. toLatLng turns the stored
 * pair into a Maps LatLng, or null when either coordinate is missing or NaN. Several getters
 * repeat the same values under other names.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.google.android.gms.maps.model.LatLng;

import java.io.Serializable;

public class LatLngPoint implements Serializable {

	private String name;
	/**
	 * Boxed Doubles let null mean that no coordinate is known. Both stay null when the first
	 * constructor gets a null LatLng.
	 */
	private Double latitude = null;
	private Double longitude = null;
	/**
	 * Only setSnippet assigns this field, so it is null until that is called.
	 */
	private String snippet;

	public LatLngPoint(String name, LatLng latLng) {
		this.name = name;
		if (latLng != null) {
			this.latitude = latLng.latitude;
			this.longitude = latLng.longitude;
		}
	}

	public String getName() {
		return name;
	}

	public Double getLatitude() {
		return latitude;
	}

	public Double getLongitude() {
		return longitude;
	}

	public String getSnippet() {
		return snippet;
	}

	/**
	 * @return The lat lng object for this LatLngPoint
	 */
	public LatLng toLatLng() {
		// Returning null here means every caller of toLatLng, getPoint, getLatLng and
		// getCoordinates must handle a missing point.
		if (latitude == null || longitude == null || latitude.isNaN() || longitude.isNaN()) {
			return null;
		}

		return new LatLng(latitude, longitude);
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setSnippet(String snippet) {
		this.snippet = snippet;
	}

	public LatLngPoint(String name, Double latitude, Double longitude) {
		// This constructor stores the values as given without checks, so null or NaN coordinates
		// are only caught later by toLatLng.
		super();
		this.name = name;
		this.latitude = latitude;
		this.longitude = longitude;
	}

    // The map screens read the point under these names.

    public String getDisplayName() {
        return name;
    }

    public String getAddress() {
        // Returns the snippet, not a separate address field.
        return snippet;
    }

    public LatLng getPoint() {
        // Each of these aliases builds a new LatLng on every call.
        return toLatLng();
    }

    public LatLng getLatLng() {
        return toLatLng();
    }

    public LatLng getCoordinates() {
        return toLatLng();
    }
}
