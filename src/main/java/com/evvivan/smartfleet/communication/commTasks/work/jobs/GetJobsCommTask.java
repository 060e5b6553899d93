/*
 * Syncs the job list with the fleet service, then prunes old and unreferenced local data.
 * getPayload sends the last server sync time. parseResponse merges the returned jobs into the Job
 * table, mapping server ids to internal ids through JobMapping, and counts added and modified
 * jobs. For a driver it shows a summary alert that also includes a deleted-job count kept in
 * preferences, and onError reports that same count. finishTask removes ended jobs older than the
 * retention window along with their history, then navigates to the job list. It also deletes
 * workflows, their statuses and job contacts that are marked deleted and no longer referenced by
 * any job.
 */
package com.evvivan.smartfleet.communication.commTasks.work.jobs;

import org.joda.time.DateTime;
import android.database.Cursor;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.Job;
import com.evvivan.smartfleet.dbobjects.JobContactRecord;
import com.evvivan.smartfleet.dbobjects.JobHistoryRecord;
import com.evvivan.smartfleet.dbobjects.JobMapping;
import com.evvivan.smartfleet.dbobjects.JobStatus;
import com.evvivan.smartfleet.dbobjects.Workflow;
import com.evvivan.smartfleet.ui.fragments.work.jobs.JobListFragment;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.UserType;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import database.DatabaseManager;

public class GetJobsCommTask extends CommunicationTask
{
	public GetJobsCommTask(CommunicationHandler handler)
	{
		super(null,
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
		return getResponseType().name() + "/jobs.json";
	}

	@Override
	public String getPayload()
	{
		long lastSyncTime = AppPreferences.getInstance()
				.getLong("LAST_JOB_SYNC_TIME",
						 -1L);

		// The default here is -1, and any stored value that is not above zero sends an empty
		// payload, so the first sync has no lastSyncTime; a stored 1500 sends "lastSyncTime=1500".
		return lastSyncTime > 0L ? "lastSyncTime=" + lastSyncTime : "";
	}

	@Override
	public void onError(Exception exception)
	{
		// The base error handling runs first; the block below only reports deletions already
		// counted in preferences.
		super.onError(exception);

		if(AppPreferences.getInstance()
				.getInt("APP_JOB_DELETED_COUNT",
						0) > 0)
		{
			String message = BaseApplication.getAppContext()
					.getString(R.string.job_changes_prompt_msg) + String.format(
					BaseApplication.getAppContext()
							.getString(R.string.job_deleted_msg_text),
					AppPreferences.getInstance()
							.getInt("APP_JOB_DELETED_COUNT",
									0));

			// The count is removed before the user checks, so it is reported at most once even
			// when no alert appears.
			AppPreferences.getInstance()
					.remove("APP_JOB_DELETED_COUNT");

			// The alert is shown only when all four user-state checks pass.
			if(UserManager.hasValidSession() && UserManager.hasEulaAccepted() &&
					UserManager.isUserConfirmed() && UserManager.isFirstSetupDone())
			{
				AppNavigator.getInstance()
						.showAlert(BaseApplication.getAppContext()
										   .getString(R.string.job_changes_prompt_title),
								   message);
			}
		}
	}

	@Override
	protected void finishTask()
	{
		//Deleting history and job for time which is configured
		int retPeriod = AppSettings.getInstance()
				.getInt("job.fetch.interval",
						7);

		// A negative setting falls back to 7 days; 0 puts the cutoff at the start of today.
		if(retPeriod < 0)
		{
			retPeriod = 7;
		}

		// The cutoff is the start of today minus retPeriod days: with 7, jobs that ended before
		// midnight seven days back are removed.
		long timeToRemoveFrom = DateTime.now()
				.withTimeAtStartOfDay()
				.minusDays(retPeriod)
				.getMillis();

		// Only jobs that have a status and a positive END_TIME qualify, so jobs with END_TIME 0
		// are kept whatever their age.
		ArrayList<Job> jobs = DatabaseManager.getInstance()
				.query(Job.class,
					   "STATUS_ID IS NOT NULL AND END_TIME> 0 AND END_TIME < " + timeToRemoveFrom);

		for(Job job : jobs)
		{
			// For each job, the history rows are deleted before the job row, using the same quoted
			// id.
			DatabaseManager.getInstance()
					.delete(JobHistoryRecord.class,
							"JOB_ID =" + sqlLiteral(job.jobId));
			DatabaseManager.getInstance()
					.delete(Job.class,
							"ID=" + sqlLiteral(job.jobId));
		}

		// Navigation runs between the job pruning above and the workflow and contact cleanup
		// below.
		AppNavigator.getInstance()
				.navigateTo(JobListFragment.class);

		//Cleaning up workflow objects which are marked for deletion.
		Cursor cursor = null;
		try
		{
			// The IS NOT NULL filter matters: under SQL rules, one NULL in a NOT IN list makes the
			// test unknown, and then no workflow would be selected.
			cursor = DatabaseManager.getInstance()
					.rawQuery("SELECT ID FROM WORKFLOW WHERE DELETED != 0 AND ID NOT IN (SELECT WORKFLOW_ID FROM JOB WHERE WORKFLOW_ID IS NOT NULL);");

			if(cursor != null && cursor.moveToFirst())
			{
				while(!cursor.isAfterLast())
				{
					String id = cursor.getString(0);
					// A workflow's statuses are removed before the workflow row itself.
					DatabaseManager.getInstance()
							.delete(JobStatus.class,
									"WORKFLOW_ID=" + sqlLiteral(id));
					DatabaseManager.getInstance()
							.delete(Workflow.class,
									"ID=" + sqlLiteral(id));
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			// The failure is logged and not rethrown, so the contact cleanup below still runs.
			FileLogger.error("GetJobsCommTask",
							 "Error in cleaning up workflow.",
							 e);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}

		//Clean up job contacts
		try
		{
			// Reuses the cursor variable, which the previous finally block has already closed; the
			// same NOT IN rule keeps any contact a job still references.
			cursor = DatabaseManager.getInstance()
					.rawQuery("SELECT ID FROM JobContact WHERE DELETED != 0 AND ID NOT IN (SELECT CONTACT_ID FROM JOB WHERE CONTACT_ID IS NOT NULL);");

			if(cursor != null && cursor.moveToFirst())
			{
				while(!cursor.isAfterLast())
				{
					String id = cursor.getString(0);
					DatabaseManager.getInstance()
							.delete(JobContactRecord.class,
									"ID=" + sqlLiteral(id));
					cursor.moveToNext();
				}
			}
		}
		catch(Exception e)
		{
			FileLogger.error("GetJobsCommTask",
							 "Error in cleaning up job contacts.",
							 e);
		}
		finally
		{
			if(cursor != null)
			{
				cursor.close();
			}
		}
	}

	/**
	 * Wraps the value in single quotes and doubles any quote inside it, so a'b becomes 'a''b'; a
	 * null value becomes the text 'null' through String.valueOf.
	 */
	private static String sqlLiteral(String value)
	{
		return "'" + String.valueOf(value).replace("'", "''") + "'";
	}

	@Override
	public void parseResponse(JsonObject jsonObject)
	{
		Gson gson = new Gson();
		Type jobListType = new TypeToken<ArrayList<Job>>()
		{
		}.getType();
		List<Job> jobsList = gson.fromJson(
				jsonObject.get("jobs")
						.getAsJsonArray(),
				jobListType);
		int addedJobsCount = 0;
		int modifiedJobsCount = 0;
		int deletedJobsCount;

		for(Job job : jobsList)
		{
			// A mapping means this server id already has an internal id. The job is given that
			// internal id so that save writes to the local row, and it counts as modified.
			ArrayList<JobMapping> jobMappingArrayList = DatabaseManager.getInstance()
					.query(JobMapping.class,
						   "SERVER_JOB_ID=" + sqlLiteral(job.jobId));

			if(jobMappingArrayList != null && !jobMappingArrayList.isEmpty())
			{
				job.jobId = jobMappingArrayList.get(0)
						.getInternalJobId();
				modifiedJobsCount++;
			}
			else
			{
				// Without a mapping, a job counts as added only if no row has its id yet.
				if(DatabaseManager.getInstance()
						.count(Job.class,
							   "ID=" + sqlLiteral(job.jobId)) <= 0)
				{
					addedJobsCount++;
				}
				else
				{
					modifiedJobsCount++;
				}
			}

			// Counting happens before this save, so the counts reflect the table as it was before
			// the sync.
			DatabaseManager.getInstance()
					.save(job);
		}

		AppPreferences.getInstance()
				.remove("APP_JOB_SYNC_NEEDED");
		// The server's generatedAtInMillis, not the device clock, becomes the next lastSyncTime,
		// and it is stored only after every job has been saved.
		AppPreferences.getInstance()
				.setLong("LAST_JOB_SYNC_TIME",
						 jsonObject.get("generatedAtInMillis")
								 .getAsLong());

		// Deleted jobs are not counted from this response; the number is read from preferences.
		deletedJobsCount = AppPreferences.getInstance()
				.getInt("APP_JOB_DELETED_COUNT",
						0);

		// Only drivers get the summary, and only when something changed. For example, 2 added and
		// 1 modified produce the prompt text followed by two lines separated by <br/>.
		if(UserManager.getUserRole() == UserType.DRIVER && (addedJobsCount > 0 || modifiedJobsCount > 0 || deletedJobsCount > 0))
		{
			String message = BaseApplication.getAppContext()
					.getString(R.string.job_changes_prompt_msg);

			if(addedJobsCount > 0)
			{
				message += "<br/>" + String.format(BaseApplication.getAppContext()
														   .getString(R.string.job_assigned_msg_text),
												   addedJobsCount);
			}

			if(modifiedJobsCount > 0)
			{
				message += "<br/>" + String.format(BaseApplication.getAppContext()
														   .getString(R.string.job_modified_msg_text),
												   modifiedJobsCount);
			}

			if(deletedJobsCount > 0)
			{
				message += "<br/>" + String.format(BaseApplication.getAppContext()
														   .getString(R.string.job_deleted_msg_text),
												   deletedJobsCount);
				// This count is cleared only in the driver branch; for other roles it stays in
				// preferences.
				AppPreferences.getInstance()
						.remove("APP_JOB_DELETED_COUNT");
			}

			if(UserManager.hasValidSession() && UserManager.hasEulaAccepted() &&
					UserManager.isUserConfirmed() && UserManager.isFirstSetupDone())
			{
				AppNavigator.getInstance()
						.showAlert(BaseApplication.getAppContext()
										   .getString(R.string.job_changes_prompt_title),
								   message);
			}
		}
	}
}
