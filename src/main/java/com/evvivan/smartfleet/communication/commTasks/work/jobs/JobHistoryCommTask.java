/*
 * Downloads the status history of one job and stores each entry locally under the job's internal
 * id. getPath maps the internal jobId to the server's id through JobMapping to build the URL.
 * parseResponse puts the internal id back on every returned record. Local history rows therefore
 * stay keyed by the internal id, whatever id the server used.
 */
package com.evvivan.smartfleet.communication.commTasks.work.jobs;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.smartfleet.dbobjects.JobHistoryRecord;
import com.evvivan.smartfleet.dbobjects.JobMapping;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class JobHistoryCommTask extends CommunicationTask
{
	/**
	 * The internal job id; it appears in the URL as is only when no JobMapping exists for it.
	 */
	private final String jobId;

	public JobHistoryCommTask(String jobId, CommunicationHandler handler)
	{
		super(null,
			  handler);
		this.jobId = jobId;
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
		String serverJobId;

		// For example, internal id "L1" mapped to server id "S9" gives "v3/jobs/S9/transit.json";
		// without a mapping the path is "v3/jobs/L1/transit.json".
		if(DatabaseManager.getInstance().count(JobMapping.class, "INTERNAL_JOB_ID=" + sqlLiteral(jobId)) > 0)
		{
			ArrayList<JobMapping> list = DatabaseManager.getInstance().query(JobMapping.class, "INTERNAL_JOB_ID=" + sqlLiteral(jobId));
			serverJobId = list.get(0).getServerJobId();
		}
		else
		{
			serverJobId = jobId;
		}

		return getResponseType().name() + "/jobs/" + serverJobId + "/transit.json";
	}

	@Override
	public String getPayload()
	{
		return null;
	}

	private static String sqlLiteral(String value)
	{
		// Quotes the value and doubles any single quotes inside it; a null value becomes 'null'.
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	@Override
	public void parseResponse(JsonObject jsonObject)
	{
		Gson gson = new Gson();
		Type historyListType = new TypeToken<ArrayList<JobHistoryRecord>>()
		{
		}.getType();
		List<JobHistoryRecord> historyList = gson.fromJson(
				jsonObject.get("jobStatus")
						.getAsJsonArray(),
				historyListType);

		for(JobHistoryRecord history : historyList)
		{
			// Replaces whatever job id came in the JSON, so each history row links to the local
			// job row.
			history.setJobId(jobId);
			DatabaseManager.getInstance()
					.save(history);
		}
	}
}
