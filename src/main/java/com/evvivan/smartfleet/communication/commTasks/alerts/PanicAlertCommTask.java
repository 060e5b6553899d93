/*
 * Sends a panic alert, with its time and a GPS fix when one is given, as a JSON body to the fleet
 * web service through a priority request. On success, the location id, alert id and panic time are
 * saved in app preferences under the ACTIVE_PANIC_LOCATION_ID, ACTIVE_PANIC_ALERT_ID and
 * PANIC_CREATE_TIME keys.
 */
package com.evvivan.smartfleet.communication.commTasks.alerts;

import app.gps.GpsFix;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.PriorityRequest;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

public class PanicAlertCommTask extends PriorityRequest
{
	private final long time;
	private final GpsFix gpsFix;

	public PanicAlertCommTask(long time, GpsFix gpsFix, CommunicationHandler handler)
	{
		super(null, handler);
		this.time = time;
		this.gpsFix = gpsFix;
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
		return getResponseType().name() + "/panic.json";
	}

	@Override
	public boolean usesRawBody()
	{
		return true;
	}

	@Override
	public String getPayload()
	{
		PanicData panicData = new PanicData();
		panicData.time = time;
		// A null fix leaves location null, and Gson by default omits null fields, so the body then
		// carries only "time".
		if (gpsFix != null)
		{
			panicData.gpsFix = gpsFix;
		}

		return new Gson().toJson(panicData);
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		// Expects string values "id" and "alertId" at the top level of the response; the stored
		// time is the one given at construction, not the response time.
		AppPreferences.getInstance().putString("ACTIVE_PANIC_LOCATION_ID", response.get("id").getAsString());
		AppPreferences.getInstance().putString("ACTIVE_PANIC_ALERT_ID", response.get("alertId").getAsString());
		AppPreferences.getInstance().putLong("PANIC_CREATE_TIME", time);
	}

	/**
	 * Serialized as {"time": ..., "location": ...}; SerializedName fixes these keys independently
	 * of the Java field names.
	 */
	private static class PanicData implements EscapeObfuscation
	{
		@SerializedName("time")
		long time;
		@SerializedName("location")
		GpsFix gpsFix;

		@Override
		public String toString()
		{
			return "PanicData{" +
					"time=" + time +
					", gpsFix=" + gpsFix +
					'}';
		}
	}
}
