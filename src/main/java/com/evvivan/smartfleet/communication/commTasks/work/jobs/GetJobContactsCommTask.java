/*
 * Downloads job contacts from the fleet service and saves them locally. It fetches either every
 * contact changed since the last list sync or one contact by id. contactId is fixed at
 * construction and picks the mode: a blank id gives the list path and a lastSyncTime payload,
 * otherwise the per-id path and a null payload. After a list fetch, parseResponse clears the
 * sync-needed flag and stores the server time that getPayload sends with the next list request; a
 * single-contact fetch leaves both untouched.
 */
package com.evvivan.smartfleet.communication.commTasks.work.jobs;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class GetJobContactsCommTask extends CommunicationTask
{
	/**
	 * A null or blank value selects list mode in getPath, getPayload and parseResponse.
	 */
	private final String contactId;

	public GetJobContactsCommTask(CommunicationHandler handler)
	{
		// Delegates with a null id, so a task built this way always runs in list mode.
		this(null,
			 handler);
	}

	@Override
	public NetworkUtils.ServiceType getResponseType()
	{
		return NetworkUtils.ServiceType.v3;
	}

	@Override
	public String getBaseUrl()
	{
		return CommunicationService.getInstance()
				.getFleetWsUrl();
	}

	@Override
	public int getHttpMethod()
	{
		return 1;
	}

	@Override
	public String getPath()
	{
		if(AppUtils.isBlankString(contactId))
		{
			// With v3 this is "v3/jobs/contacts.json"; a contactId of "42" gives
			// "v3/jobs/contacts/42.json" below.
			return getResponseType().name() + "/jobs/contacts.json";
		}

		return getResponseType().name() + "/jobs/contacts/" + contactId + ".json";
	}

	@Override
	public String getPayload()
	{
		if(AppUtils.isBlankString(contactId))
		{
			// The default is 0 when nothing is stored yet, so the first list request sends
			// "lastSyncTime=0".
			return "lastSyncTime=" + AppPreferences.getInstance()
					.getLong("LAST_JOB_CONTACT_SYNC_TIME",
							 0L);
		}

		return null;
	}

	@Override
	public void parseResponse(JsonObject jsonObject)
	{
		Gson gson = new Gson();
		Type jobContactListType = new TypeToken<ArrayList<JobContactRecord>>()
		{
		}.getType();
		List<JobContactRecord> contactList = gson.fromJson(
				jsonObject.get("contacts")
						.getAsJsonArray(),
				jobContactListType);

		// Contacts are saved in both modes before the early return, so a single-contact fetch
		// still updates its row.
		DatabaseManager.getInstance()
				.saveAll(contactList);
		if(!AppUtils.isBlankString(contactId))
		{
			return;
		}
		AppPreferences.getInstance()
				.remove("APP_JOB_CONTACT_SYNC_NEEDED");
		// The stored time is the server's generatedAtInMillis, not the device clock. It is written
		// only after saveAll returns, so a failed save keeps the old value for the next request.
		// It is not written after a single-contact fetch.
		AppPreferences.getInstance()
				.setLong("LAST_JOB_CONTACT_SYNC_TIME",
						 jsonObject.get("generatedAtInMillis")
								 .getAsLong());
	}

	public GetJobContactsCommTask(String contactId, CommunicationHandler handler)
	{
		// Passes an empty tag to the base task.
		super("",
			  handler);
		this.contactId = contactId;
	}
}
