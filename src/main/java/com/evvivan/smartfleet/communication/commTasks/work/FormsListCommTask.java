/*
 * Fetches the full list of forms from the fleet web service and replaces the locally stored
 * FormRecord rows with the result. Only parseResponse touches local state. It reads the formList
 * array into FormRecord objects and records a FORMS timestamp for the current userName when the
 * list has entries. It then deletes FormRecord rows with a null condition and saves the new list.
 */
package com.evvivan.smartfleet.communication.commTasks.work;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.FormRecord;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

import database.DatabaseManager;

public class FormsListCommTask extends CommunicationTask
{

	public FormsListCommTask(
			String tag,
			CommunicationHandler handler)
	{
		super(tag,
			  handler);
	}

	@Override
	public NetworkUtils.ServiceType getResponseType()
	{
		return NetworkUtils.ServiceType.v1;
	}

	@Override
	public String getExtraData()
	{
		return "formListFeed";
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
		// The enum name becomes the path prefix, which gives "v1/forms/list.json".
		return getResponseType().name() + "/forms/list.json";
	}

	@Override
	public String getPayload()
	{
		return "";
	}

	@Override
	public void parseResponse(JsonObject jsonObject)
	{
		Gson gson = new Gson();
		Type formListType = new TypeToken<ArrayList<FormRecord>>()
		{
		}.getType();
		ArrayList<FormRecord> formRecords = gson.fromJson(
				jsonObject.get("formList")
						.getAsJsonArray(),
				formListType);

		// An empty list still goes through the delete and save below, but it leaves the stored
		// FORMS timestamp as it was.
		if(!formRecords.isEmpty())
		{
			AppUtils.setTimestampPref(ApiEndpoint.FORMS,
									  userName);
		}

		// The delete must run before saveAll; in the reverse order it would reach the rows that
		// were just saved.
		DatabaseManager.getInstance().delete(FormRecord.class, null);
		DatabaseManager.getInstance().saveAll(formRecords);
	}
}
