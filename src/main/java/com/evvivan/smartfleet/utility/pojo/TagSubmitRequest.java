/*
 * Request body that pairs a trip id with a list of tag ids. Gson writes it under the keys tripId
 * and tagIds.
 */
package com.evvivan.smartfleet.utility.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * Tag submit request object for a trip.
 */
public class TagSubmitRequest {

	@SerializedName("tripId")
	String tripId;

	/**
	 * The element type is left open, so Gson serializes whatever values the list holds.
	 */
	@SerializedName("tagIds")
	List<?> tagIds;

	public TagSubmitRequest(final String tripId, final List<?> tagIds) {
		this.tripId = tripId;
		// Stores the caller's list reference directly, so later changes to that list show up in
		// the request.
		this.tagIds = tagIds;
	}

	@Override
	public String toString() {
		return "TagSubmitObject{" +
				"tripId='" + tripId + '\'' +
				", tagIds=" + tagIds +
				'}';
	}
}
