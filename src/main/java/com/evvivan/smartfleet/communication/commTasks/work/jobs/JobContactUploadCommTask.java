/*
 * Uploads one job contact as a raw JSON body. When the server answers, it stores the contact
 * locally with the id the server assigned. The same JobContactRecord instance is serialized in
 * getPayload, then changed and saved in parseResponse, so a caller holding it sees the new
 * contactId afterwards.
 */
package com.evvivan.smartfleet.communication.commTasks.work.jobs;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.google.gson.Gson;
import com.google.gson.JsonObject;

import database.DatabaseManager;

public class JobContactUploadCommTask extends CommunicationTask
{
	private final JobContactRecord jobContact;

	public JobContactUploadCommTask(JobContactRecord jobContact, CommunicationHandler handler)
	{
		super(null,
			  handler);

		this.jobContact = jobContact;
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
		return 2;
	}

	@Override
	public String getPath()
	{
		return getResponseType().name() + "/jobs/contacts.json";
	}

	@Override
	public boolean usesRawBody()
	{
		return true;
	}

	@Override
	public String getPayload()
	{
		// Gson serializes the record's fields as they stand at the moment the request body is
		// built.
		return new Gson().toJson(jobContact);
	}

	@Override
	public void parseResponse(JsonObject jsonObject)
	{
		// The server's id replaces any contactId set before the upload; a response without "id"
		// throws here, before the save.
		jobContact.contactId = jsonObject.get("id")
				.getAsString();
		DatabaseManager.getInstance()
				.save(jobContact);
	}
}
