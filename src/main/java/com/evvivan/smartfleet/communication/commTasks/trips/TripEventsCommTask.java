/*
 * Fetches the events recorded for a trip and flattens them into one list. The request goes to the
 * v2 event-detail path with the trip id as a form-style payload and "tripEventFeed" as extra data.
 * parseResponse reads the "tripEventMap" object into a map of TripEventDetailStruct and appends
 * each entry's events category by category. getTripEventList returns null until parseResponse has
 * run.
 */
package com.evvivan.smartfleet.communication.commTasks.trips;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils.ServiceType;
import com.evvivan.smartfleet.dbobjects.TripEvent;
import com.evvivan.smartfleet.utility.pojo.TripEventDetailStruct;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;

public class TripEventsCommTask extends CommunicationTask
{

	/**
	 * Replaced by a new list on each parseResponse call.
	 */
	private ArrayList<TripEvent> tripEventList = null;
	private final String tripId;

	public TripEventsCommTask(String tripId, CommunicationHandler commHandler)
	{
		super(null, commHandler);
		this.tripId = tripId;
	}

	@Override
	public ServiceType getResponseType()
	{
		return ServiceType.v2;
	}

	@Override
	public String getExtraData()
	{
		return "tripEventFeed";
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
		return getResponseType().name() + "/trip/eventdetail.json";
	}

	@Override
	public String getPayload()
	{
		// With trip id "42" the payload is "tripIds=42". The id is not encoded.
		return "tripIds=" + tripId;
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		Gson gson = new Gson();
		tripEventList = new ArrayList<>();

		Type type = new TypeToken<HashMap<String, TripEventDetailStruct>>()
		{
		}.getType();

		// "tripEventMap" must be present: Gson returns null for a missing element, and the loop
		// below would then throw on values().
		HashMap<String, TripEventDetailStruct> tripEventMap = gson.fromJson(response.get("tripEventMap"), type);

		// Map keys are ignored. Because this is a HashMap, events from different entries come in
		// no set order.
		for (TripEventDetailStruct struct : tripEventMap.values())
		{
			// Within one entry, categories are appended in a fixed order: hard braking, extreme
			// braking, sudden acceleration, overspeeding, idling, cornering, calls made, calls
			// received, SMS sent, collisions. Events are not sorted by time. A null category is
			// skipped, since addAll would throw on null.
			if (struct.getHardBraking() != null && !struct.getHardBraking().isEmpty())
			{
				tripEventList.addAll(struct.getHardBraking());
			}

			if (struct.getExtremeBraking() != null && !struct.getExtremeBraking().isEmpty())
			{
				tripEventList.addAll(struct.getExtremeBraking());
			}
			if (struct.getSuddenAcceleration() != null && !struct.getSuddenAcceleration().isEmpty())
			{
				tripEventList.addAll(struct.getSuddenAcceleration());
			}
			if (struct.getOverSpeeding() != null && !struct.getOverSpeeding().isEmpty())
			{
				tripEventList.addAll(struct.getOverSpeeding());
			}
			if (struct.getIdling() != null && !struct.getIdling().isEmpty())
			{
				tripEventList.addAll(struct.getIdling());
			}
			if (struct.getCorneringEvent() != null && !struct.getCorneringEvent().isEmpty())
			{
				tripEventList.addAll(struct.getCorneringEvent());
			}
			if (struct.getMobileCallMade() != null && !struct.getMobileCallMade().isEmpty())
			{
				tripEventList.addAll(struct.getMobileCallMade());
			}
			if (struct.getMobileCallReceived() != null && !struct.getMobileCallReceived().isEmpty())
			{
				tripEventList.addAll(struct.getMobileCallReceived());
			}
			if (struct.getMobileSMSSent() != null && !struct.getMobileSMSSent().isEmpty())
			{
				tripEventList.addAll(struct.getMobileSMSSent());
			}
			if (struct.getCollisionEvent() != null && !struct.getCollisionEvent().isEmpty())
			{
				tripEventList.addAll(struct.getCollisionEvent());
			}
		}
	}

	public ArrayList<TripEvent> getTripEventList()
	{
		return tripEventList;
	}
}
