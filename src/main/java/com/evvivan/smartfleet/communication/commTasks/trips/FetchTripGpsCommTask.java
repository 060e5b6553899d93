/*
 * Fetches the recorded GPS points of one trackee between two times and converts them to map
 * coordinates. getPath puts the trackee id and both times in the query string. parseResponse reads
 * the "data" array into GpsData objects with Gson and maps each one to a LatLng, keeping their
 * order. getTripGpsData returns null before parseResponse runs and an empty list when the array is
 * empty.
 */
package com.evvivan.smartfleet.communication.commTasks.trips;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.android.gms.maps.model.LatLng;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public class FetchTripGpsCommTask extends CommunicationTask
{

	private final String trackeeId;
	private final long tripStartTime;
	private final long tripEndTime;
	private List<GpsData> rawGpsData;
	private List<LatLng> tripGpsData;

	public FetchTripGpsCommTask(String trackeeId, long tripStartTime, long tripEndTime, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.trackeeId = trackeeId;
		this.tripStartTime = tripStartTime;
		this.tripEndTime = tripEndTime;
	}

	@Override
	public ServiceType getResponseType()
	{
		return ServiceType.v3;
	}

	@Override
	public String getBaseUrl()
	{
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod()
	{
		return 1;
	}

	@Override
	public String getPath()
	{
		// The enum itself is concatenated here, so its toString is used. For an enum that does not
		// override toString, this gives the same name as name(). For example, trackee "t1" from
		// 100 to 200 gives "v3/reports/trip/location.json?trackeeId=t1&startTime=100&endTime=200".
		return getResponseType() + "/reports/trip/location.json?trackeeId=" + trackeeId + "&startTime=" + tripStartTime + "&endTime="
				+ tripEndTime;
	}

	@Override
	public String getPayload()
	{
		return null;
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		// Reset to an empty list first, so an empty reply still yields a list rather than an
		// earlier result.
		tripGpsData = new ArrayList<>();
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<GpsData>>()
		{
		}.getType();
		// "data" must be present and must be an array. A missing key gives null, and
		// getAsJsonArray on null throws.
		rawGpsData = gson.fromJson(response.get("data").getAsJsonArray(), type);
		if (rawGpsData != null && !rawGpsData.isEmpty())
		{
			// Only lat and lon reach the LatLng. Time and address are dropped.
			tripGpsData = rawGpsData.stream().map(FetchTripGpsCommTask::toLatLng).collect(Collectors.toList());
		}
	}

	public List getTripGpsData()
	{
		return tripGpsData;
	}

	private static LatLng convertToLatLng(FetchTripGpsCommTask.GpsData gps)
	{
		return new LatLng(gps.lat, gps.lon);
	}

	public static LatLng toLatLng(GpsData gps)
	{
		return convertToLatLng(gps);
	}

	/**
	 * The SerializedName annotations tie each field to its JSON key, so the fields can be renamed
	 * without changing parsing.
	 */
	public static class GpsData implements EscapeObfuscation
	{
		@SerializedName("time")
		public long time;

		@SerializedName("address")
		public String address;

		@SerializedName("lat")
		public double lat;

		@SerializedName("lon")
		public double lon;

	}

}
