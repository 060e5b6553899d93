/*
 * Sends an acknowledgement for one alert at one location to the fleet web service, then records it
 * locally. The alert and location ids go in the request path and the body is empty. The
 * acknowledgement time is taken when the task is built, not when the response arrives. On a
 * response, the stored notification with the matching unique id gets the current user's recipient
 * entry stamped and saved. The alert center screen is refreshed only when the communication
 * service reports no further acknowledgement sends.
 */
package com.evvivan.smartfleet.communication.commTasks.alerts;

import app.AppNavigator;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.communication.SendDataRequest;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.ui.fragments.alertNotifications.AlertCenterFragment;
import com.google.gson.JsonObject;

import java.util.ArrayList;

import database.DatabaseManager;

public class AlertAcknowledgeCommTask extends SendDataRequest
{
	private final String alertUniqueId;
	private final String alertId;
	private final String locationStoreId;
	private final long acknowledgeTime;

	public AlertAcknowledgeCommTask(String alertUniqueId, String alertId, String locationStoreId)
	{
		super(null);
		this.alertUniqueId = alertUniqueId;
		this.alertId = alertId;
		this.locationStoreId = locationStoreId;
		// Captured at construction, so the stored acknowledgement time reflects when the task was
		// created even if the send happens later.
		acknowledgeTime = System.currentTimeMillis();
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
		// For example, alertId "A7" and locationStoreId "L2" give "v3/alerts/A7/L2/ack.json".
		return getResponseType().name() + "/alerts/" + alertId + "/" + locationStoreId + "/ack.json";
	}

	@Override
	public String getPayload()
	{
		return "";
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		// update recipient list data in db
		DatabaseManager dm = DatabaseManager.getInstance();
		// Single quotes are doubled so the id stays inside the SQL string literal, and
		// String.valueOf turns a null id into the text "null" instead of throwing.
		ArrayList list = dm.query(AlertNotification.class, "ID='" + String.valueOf(alertUniqueId).replace("'", "''") + "'");
		if (list != null && !list.isEmpty())
		{
			AlertNotification notification = (AlertNotification) list.get(0);
			// Only the current user's recipient entry is touched, and the loop stops at the first
			// match; an entry already acknowledged (acknowledgedAt above zero) is neither changed
			// nor re-saved.
			for (AlertNotification.Recipient recipient : notification.recipients)
			{
				if (!UserManager.getCurrentUser().userId.equals(recipient.userId))
				{
					continue;
				}

				if (recipient.acknowledgedAt <= 0)
				{
					recipient.acknowledgedBy = UserManager.getCurrentUser().userId;
					recipient.acknowledgedAt = acknowledgeTime;
					recipient.acknowledgerUserName = UserManager.getCurrentUser().userName;
					DatabaseManager.getInstance().save(notification);
				}

				break;
			}
		}

		// The alert center is not redrawn while more acknowledgements of this type are still
		// reported as pending.
		if (!CommunicationService.getInstance().hasSendDataOfType(AlertAcknowledgeCommTask.class))
		{
			AppNavigator.getInstance().refreshFragment(AlertCenterFragment.class);
		}
	}

	@Override
	public String getTag()
	{
		return "COMM_TAG_ALERT_ACK";
	}
}
