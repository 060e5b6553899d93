/*
 * Fetches alert sound configurations for a device serial number from the fleet web service and
 * replaces the locally stored ones with them. The serial number is sent as "serialNumber=<value>"
 * with HTTP method code 1. On success, every stored AlertNotificationSoundConfig row is deleted
 * before the list under "data" is saved, each entry tagged with this serial number. An error
 * reporting HTTP status 200 with internal code 1017 marks the request redundant after the base
 * error handling has run.
 */
package com.evvivan.smartfleet.communication.commTasks.alerts;

import com.evvivan.framework.communication.CommunicationException;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.smartfleet.dbobjects.AlertNotificationSoundConfig;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class AlertConfigFetchCommTask extends SendDataRequest
{
	private final String serialNum;

	public AlertConfigFetchCommTask(String serialNum)
	{
		super(null);
		this.serialNum = serialNum;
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
		return 1;
	}

	@Override
	public String getPath()
	{
		return getResponseType().name() + "/alerts/alertSounds";
	}

	@Override
	public String getPayload()
	{
		return "serialNumber=" + serialNum;
	}

	@Override
	public void onError(Exception e)
	{
		// Base error handling always runs first, whatever the error code turns out to be.
		super.onError(e);

		// Error code 1017 in a 200 response makes this request redundant.
		if (e instanceof CommunicationException)
		{
			CommunicationException ce = (CommunicationException) e;

			if (ce.httpStatus == 200 && "1017".equalsIgnoreCase(ce.internalCode))
			{
				markRedundant();
			}
		}
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		// Deletion comes first, so an empty "data" list leaves no configs stored, and a failure
		// while parsing "data" happens after the old rows are already gone.
		DatabaseManager.getInstance().delete(AlertNotificationSoundConfig.class, null);

		Gson gson = new Gson();

		Type type = new TypeToken<ArrayList<AlertNotificationSoundConfig>>() {}.getType();
		List<AlertNotificationSoundConfig> configs = gson.fromJson(response.get("data").getAsJsonArray(), type);

		for (AlertNotificationSoundConfig alertNotificationSoundConfig : configs)
		{
			// Entries with a blank sound file name are dropped and never saved.
			if (AppUtils.isBlankString(alertNotificationSoundConfig.getSoundFileName()))
			{
				continue;
			}

			alertNotificationSoundConfig.setSerialNum(serialNum);
			DatabaseManager.getInstance().save(alertNotificationSoundConfig);
		}
	}

	@Override
	public String getTag()
	{
		return "ALERT_CONFIG_FETCH";
	}
}
