/*
 * Requests the trips in a time window, optionally for one vehicle, from the v3 trip path.
 * getPayload builds form-style parameters from epoch milliseconds. parseResponse reads the "data"
 * array with Gson and sorts it in place. getTripList returns null until parseResponse has run.
 */
package com.evvivan.smartfleet.communication.commTasks.trips;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.Trip;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Task to retrieve the trips between a start and an end time, optionally for a single vehicle. The trips are sorted with the latest
 * end time first.
 */
public class TripInfoCommTask extends CommunicationTask
{

	private final DateTime startTime;
	private final DateTime endTime;
	private final String vehicleId;
	/**
	 * Replaced on each parseResponse call, and null before the first one.
	 */
	private List<Trip> tripList = null;

	public TripInfoCommTask(DateTime startTime, DateTime endTime, String vehicleId, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.startTime = startTime;
		this.endTime = endTime;
		this.vehicleId = vehicleId;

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
		return getResponseType().name() + "/trip.json";
	}

	@Override
	public String getPayload()
	{
		StringBuilder sb = new StringBuilder();
		sb.append("fromDate");
		sb.append("=");
		// getMillis counts from the epoch whatever the zone, so converting to UTC does not change
		// the number sent.
		sb.append(startTime.toDateTime(DateTimeZone.UTC).getMillis());
		sb.append("&");
		sb.append("toDate");
		sb.append("=");
		sb.append(endTime.toDateTime(DateTimeZone.UTC).getMillis());

		// With a start of 1000 ms, an end of 5000 ms and vehicle "v1", the payload is
		// "fromDate=1000&toDate=5000&vehicleId=v1". A blank id leaves the vehicle part off.
		if (!AppUtils.isBlankString(vehicleId))
		{
			sb.append("&vehicleId=");
			sb.append(vehicleId);
		}
		return sb.toString();
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		Gson gson = new Gson();
		Type type = new TypeToken<ArrayList<Trip>>()
		{
		}.getType();
		// "data" must be a JSON array. A missing key makes getAsJsonArray throw before any
		// sorting.
		tripList = gson.fromJson(response.get("data").getAsJsonArray(), type);
		// Equal end times compare as 0, and Collections.sort is stable, so such trips keep the
		// order the service returned.
		Collections.sort(tripList, new Comparator<Trip>()
		{
			@Override
			public int compare(Trip o1, Trip o2)
			{
				// A positive result puts o1 after o2. With o1 ending at 100 and o2 at 200, the
				// result is positive, so o2 comes first.
				return o2.tripEndTime > o1.tripEndTime ? 1 : (o2.tripEndTime < o1.tripEndTime ? -1 : 0);
			}
		});
	}

	public List getTripList()
	{
		return tripList;
	}
}
