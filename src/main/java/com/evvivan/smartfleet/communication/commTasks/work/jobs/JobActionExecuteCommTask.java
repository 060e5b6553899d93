/*
 * Sends one job status change to the fleet service as a raw JSON body, with its time and, when
 * there is one, a GPS location. getPayload maps the local job id to the server's id through
 * JobMapping. needsStitchRecord asks for a stitch record, and getPayload reads its GPS fix using
 * stitchRecordId. As a side effect, getPayload writes that location, and the address if one is
 * present, into the matching local JobHistoryRecord. The response body is ignored.
 */
package com.evvivan.smartfleet.communication.commTasks.work.jobs;

import app.gps.GpsAddress;
import app.gps.GpsFix;
import app.gps.StitchRecord;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.smartfleet.dbobjects.JobHistoryRecord;
import com.evvivan.smartfleet.dbobjects.JobMapping;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.EscapeObfuscation;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;

import database.DatabaseManager;

public class JobActionExecuteCommTask extends SendDataRequest
{
	private final String jobId;
	private final String statusId;
	/**
	 * Must equal the TIME of the local history row, or getPayload will not find that row to
	 * update.
	 */
	private final long executionTime;

	public JobActionExecuteCommTask(String jobId, String statusId, long executionTime)
	{
		super(null);
		this.jobId = jobId;
		this.statusId = statusId;
		this.executionTime = executionTime;
	}

	@Override
	public boolean needsStitchRecord()
	{
		// A stitch record is requested so that getPayload can attach a location.
		return true;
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
		return getResponseType().name() + "/jobs/status/update.json";
	}

	@Override
	public boolean usesRawBody()
	{
		return true;
	}

	@Override
	public String getPayload()
	{
		JobStatusExecuteObject json = new JobStatusExecuteObject();

		// The count and the query use the same condition, and the first mapping is used; without a
		// mapping the local id is sent unchanged.
		if(DatabaseManager.getInstance().count(JobMapping.class, "INTERNAL_JOB_ID=" + sqlLiteral(jobId)) > 0)
		{
			ArrayList<JobMapping> list = DatabaseManager.getInstance().query(JobMapping.class, "INTERNAL_JOB_ID=" + sqlLiteral(jobId));
			json.jobId = list.get(0).getServerJobId();
		}
		else
		{
			json.jobId = jobId;
		}

		json.statusId = statusId;
		json.eventTime = executionTime;

		// A value of -1 or below means there is no stitch record, so the payload carries no
		// location.
		if(stitchRecordId > -1L)
		{
			ArrayList<StitchRecord> dataList = DatabaseManager.getInstance().query(StitchRecord.class, "ID=" + stitchRecordId);

			// The assignment inside the condition sets json.location while testing it, so a record
			// without a fix sends no location and skips the history update.
			if(dataList != null && !dataList.isEmpty() && (json.location = dataList.get(0).gpsFix) != null)
			{
				//Update the local job status record with the location
				ArrayList<JobHistoryRecord> jobActionDataList = DatabaseManager
						.getInstance()
						.query(JobHistoryRecord.class, "JOB_ID=" + sqlLiteral(jobId) + " AND STATUS_ID=" + sqlLiteral(statusId) + " AND TIME=" + executionTime);

				// The history row must match the job, the status and the exact time; if none
				// matches, only the outgoing payload gets the location.
				if(jobActionDataList != null && !jobActionDataList.isEmpty())
				{
					JobHistoryRecord jobRecord = jobActionDataList.get(0);
					jobRecord.location = new JobHistoryRecord.Location2();
					jobRecord.location.latitude = json.location.latitude;
					jobRecord.location.longitude = json.location.longitude;

					// A fix is stitched without an address until it is geocoded.
					GpsAddress address = dataList.get(0).gpsFix.address;
					String add = address == null ? null : address.getFormattedAddress();

					// A missing or blank address is not written, but latitude and longitude are
					// still saved.
					if(!AppUtils.isBlankString(add))
					{
						jobRecord.location.address = add;
					}

					DatabaseManager.getInstance().save(jobRecord);
				}
			}
		}

		// Gson uses the @SerializedName values, so eventTime is sent as "time".
		return new Gson().toJson(json);
	}

	@Override
	public void parseResponse(JsonObject jsonObject)
	{
		// no-op
	}

	private static String sqlLiteral(String value)
	{
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	@Override
	public String getTag()
	{
		// A fixed tag is returned because the constructor passes null to the base request.
		return "COMM_TAG_JOB_ACTION_EXECUTE";
	}

	/**
	 * Holds the shape of the JSON body for the status update.
	 */
	private static class JobStatusExecuteObject implements EscapeObfuscation
	{
		@SerializedName("jobId")
		String jobId;

		@SerializedName("statusId")
		String statusId;

		@SerializedName("time")
		long eventTime;

		@SerializedName("location")
		GpsFix location;

		@Override
		public String toString()
		{
			return "JobStatusExecuteObject{" +
					"jobId='" + jobId + '\'' +
					", statusId='" + statusId + '\'' +
					", eventTime=" + eventTime +
					", location=" + location +
					'}';
		}
	}
}
