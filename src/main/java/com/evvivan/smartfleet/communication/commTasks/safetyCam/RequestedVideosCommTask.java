/*
 * Submits a request for recorded camera video of one vehicle over a time window, and turns one
 * kind of reply into an error. getPayload builds a raw JSON body from the vehicle, the request
 * name, the start and end times and the video type. parseResponse produces no data and only throws
 * when the reply matches the vehicle-check case.
 */
package com.evvivan.smartfleet.communication.commTasks.safetyCam;

import org.joda.time.DateTime;
import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.smartfleet.ui.fragments.safetycam.videos.request.cloud.CamVehicleAutoCompleteAdapter;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.Locale;

public class RequestedVideosCommTask extends CommunicationTask
{
	/**
	 * Supplies vehicleId, vehicleName and deviceVendorId to the body when getPayload runs.
	 */
	private final CamVehicleAutoCompleteAdapter.VehicleSearchResult camVehicle;
	private final DateTime startTime;
	private final DateTime endTime;
	private final int videoType;
	private final String requestName;

	public RequestedVideosCommTask(CamVehicleAutoCompleteAdapter.VehicleSearchResult camVehicle, DateTime startTime, DateTime endTime, String requestName, int videoType, CommunicationHandler commHandler)
	{
		super(null, commHandler);

		this.camVehicle = camVehicle;
		this.startTime = startTime;
		this.endTime = endTime;
		this.requestName = requestName;
		this.videoType = videoType;
	}

	@Override
	public NetworkUtils.ServiceType getResponseType()
	{
		return NetworkUtils.ServiceType.v3;
	}

	@Override
	public String getBaseUrl()
	{
		return CommunicationService.getInstance().getFleetWsUrl();
	}

	@Override
	public int getHttpMethod()
	{
		return 2;
	}

	@Override
	public String getPath()
	{
		// The query flags are fixed, so only the body differs from one request to the next.
		return getResponseType() + "/requestedVideos.json" + "?toUpdate=true" + "&ignoreVehicleAssociationTime=false";
	}

	@Override
	public boolean usesRawBody()
	{
		return true;
	}

	@Override
	public String getPayload()
	{
		JsonObject payload = new JsonObject();
		payload.addProperty("vehicleId", camVehicle.vehicleId);
		payload.addProperty("vehicleName", camVehicle.vehicleName);
		payload.addProperty("deviceVendorId", camVehicle.deviceVendorId);
		payload.addProperty("requestedVideoName", requestName);
		// Both times use the same 12-hour pattern with an AM/PM marker. Locale.US keeps that
		// marker in English whatever the device locale is.
		payload.addProperty("startTime", startTime.toString("YYYY-MM-dd hh:mm:ss aa", Locale.US));
		payload.addProperty("endTime", endTime.toString("YYYY-MM-dd hh:mm:ss aa", Locale.US));
		JsonArray videoTypeArray = new JsonArray();
		// A videoType of 0 sends both types, giving [1,2]; any other value is sent alone, so 3
		// gives [3].
		if(videoType == 0)
		{
			videoTypeArray.add(1);
			videoTypeArray.add(2);
		}
		else
		{
			videoTypeArray.add(videoType);
		}
		payload.add("videoType", videoTypeArray);
		return payload.toString();
	}

	@Override
	public void parseResponse(JsonObject rootObject) throws CommunicationException
	{
		// The error is raised only when checkForVehicle is present and not JSON null and result is
		// a JSON array. Any other reply, including a null rootObject, completes without error and
		// without storing anything.
		if(rootObject != null && rootObject.has("checkForVehicle") && rootObject.get("checkForVehicle") != null && !rootObject.get("checkForVehicle").isJsonNull()
				&& rootObject.has("result") && rootObject.get("result") != null
				&& !rootObject.get("result").isJsonNull() && rootObject.get("result").isJsonArray())
		{
			// The exception carries code -1 and the explanatory message in place of a normal
			// result.
			throw new CommunicationException(-1,
					"Videos can only be retrieved for durations when the SafetyCam is associated with a vehicle. The retrieved videos would be of the vehicle it was associated with at the time.");
		}
	}
}
