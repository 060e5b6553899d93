/*
 * Fetches job workflows from the fleet service, either every workflow changed since the last
 * recorded sync or one workflow by id, and saves each one locally. workFlowId chooses the mode in
 * both getPath and getPayload. A blank id gives the list path with a lastSyncTime query, otherwise
 * the per-id path and no payload. parseResponse saves the workflows one at a time and clears the
 * sync-needed flag in both modes. It stores the server timestamp only in list mode.
 */
package com.evvivan.smartfleet.communication.commTasks.work.jobs;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.smartfleet.dbobjects.Workflow;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

public class GetJobWorkflowCommTask extends CommunicationTask
{
	/**
	 * A null or blank value selects list mode.
	 */
	private final String workFlowId;

	public GetJobWorkflowCommTask(CommunicationHandler handler)
	{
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
		if(AppUtils.isBlankString(workFlowId))
		{
			// With v3 this is "v3/jobs/workflows.json"; an id of "7" gives
			// "v3/jobs/workflows/7.json" below.
			return getResponseType().name() + "/jobs/workflows.json";
		}

		return getResponseType().name() + "/jobs/workflows/" + workFlowId + ".json";
	}

	@Override
	public String getPayload()
	{
		if(AppUtils.isBlankString(workFlowId))
		{
			// A missing preference yields 0, so the first list request sends "lastSyncTime=0".
			return "lastSyncTime=" + AppPreferences.getInstance()
					.getLong("LAST_WORKFLOW_SYNC_TIME",
							 0L);
		}

		return null;
	}

	@Override
	public void parseResponse(JsonObject jsonObject)
	{
		Gson gson = new Gson();
		Type jobWorkflowListType = new TypeToken<ArrayList<Workflow>>()
		{
		}.getType();
		List<Workflow> workFlowList = gson.fromJson(
				jsonObject.get("workflows")
						.getAsJsonArray(),
				jobWorkflowListType);

		for(Workflow workflow : workFlowList)
		{
			// Each workflow saves itself rather than going through DatabaseManager. An exception
			// here ends the method before the flag and the timestamp below are touched.
			workflow.save();
		}

		// Unlike the contacts task, this flag is also cleared after a single-workflow fetch.
		AppPreferences.getInstance()
				.remove("APP_WORKFLOW_SYNC_NEEDED");
		// The server's generatedAtInMillis becomes the next lastSyncTime. It is stored only after
		// every save succeeds, and only after a list fetch.
		if(AppUtils.isBlankString(workFlowId))
		{
			AppPreferences.getInstance()
					.setLong("LAST_WORKFLOW_SYNC_TIME",
							 jsonObject.get("generatedAtInMillis")
									 .getAsLong());
		}
	}

	public GetJobWorkflowCommTask(String workFlowId, CommunicationHandler handler)
	{
		super(null,
			  handler);
		this.workFlowId = workFlowId;
	}
}
