/*
 * Posts a JSON query for alert notifications within a time window to the fleet web service and
 * stores the returned alerts. It then refreshes the home and alert center screens and, for a
 * pushed alert, shows that alert. Two constructors serve an ordinary range fetch with an optional
 * alert type filter and a handler. The third serves a single notified alert identified by location
 * and alert id, with a window from three hours before to one hour after construction. A range of
 * seven or more days clears all stored alerts before the new ones are saved.
 */
package com.evvivan.smartfleet.communication.commTasks.alerts;

import org.joda.time.DateTime;
import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.communication.CommunicationTask;
import com.evvivan.framework.communication.NetworkUtils;
import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.ui.fragments.alertNotifications.AlertCenterFragment;
import com.evvivan.smartfleet.ui.fragments.alertNotifications.AlertNotificationDisplay;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.AppNavigator;
import database.DatabaseManager;

public class AlertNotificationFetchCommTask extends CommunicationTask
{
	/**
	 * Boxed so callers may pass null, in which case getPayload leaves that bound out.
	 */
	private final Long startTime;
	private final Long endTime;
	private final String alertTypes;
	private final String locationIdForNotification;
	private final String alertIdForNotification;

	public AlertNotificationFetchCommTask(Long startTime, Long endTime, CommunicationHandler handler)
	{
		// Delegates with no alert type filter.
		this(startTime, endTime, null, handler);
	}

	public AlertNotificationFetchCommTask(Long startTime, Long endTime, String alertTypes, CommunicationHandler handler)
	{
		super(null, handler);

		this.startTime = startTime;
		this.endTime = endTime;
		this.alertTypes = alertTypes;
		locationIdForNotification = null;
		alertIdForNotification = null;
	}

	/**
	 * No handler is passed; results reach the user only through the database and the popup or
	 * notification in parseResponse.
	 */
	public AlertNotificationFetchCommTask(String locationId, String alertId)
	{
		super(null, null);

		// Recent time range around now, used to find the notified alert.
		startTime = DateTime.now().minusHours(3).getMillis();
		endTime = DateTime.now().plusHours(1).getMillis();
		alertTypes = null;
		locationIdForNotification = locationId;
		alertIdForNotification = alertId;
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
	protected int getTimeoutMillis()
	{
		return 60 * 1000;
	}

	@Override
	public int getHttpMethod()
	{
		return 2;
	}

	@Override
	public String getPath()
	{
		return getResponseType().name() + "/notifications.json";
	}

	@Override
	public boolean usesRawBody()
	{
		return true;
	}

	@Override
	public String getPayload()
	{
		JsonObject jsonObject = new JsonObject();
		if (startTime != null)
		{
			jsonObject.addProperty("startTime", startTime);
		}
		if (endTime != null)
		{
			jsonObject.addProperty("endTime", endTime);
		}
		if (!AppUtils.isBlankString(alertTypes))
		{
			jsonObject.addProperty("alertType", alertTypes);
		}
		// Always true, whichever constructor built the task.
		jsonObject.addProperty("sendMobileNotification", Boolean.TRUE);
		return jsonObject.toString();
	}

	@Override
	public void parseResponse(JsonObject response)
	{
		Gson gson = new Gson();

		Type type = new TypeToken<ArrayList<AlertNotification>>() {}.getType();
		List<AlertNotification> configs = gson.fromJson(response.get("data").getAsJsonArray(), type);

		// A range of seven days or more replaces all stored alerts.
		if (TimeUnit.MILLISECONDS.toDays(endTime - startTime) >= 7)
		{
			DatabaseManager.getInstance().delete(AlertNotification.class, null);
		}
		DatabaseManager.getInstance().saveAll(configs);
		// The home screen is refreshed unconditionally, while the alert center below is refreshed
		// only when no AlertAcknowledgeCommTask send is reported.
		AppNavigator.getInstance().refreshFragment(HomeFragment.class);

		if (!CommunicationService.getInstance().hasSendDataOfType(AlertAcknowledgeCommTask.class))
		{
			Logger.debug("AlertNotificationFetchCommTask", "AlertNotification screen is open refreshing");
			AppNavigator.getInstance().refreshFragment(AlertCenterFragment.class);
		}

		// Only the pushed-alert constructor sets both ids, so range fetches never show anything
		// here. The first stored row matching the location and alert id is shown unless its
		// alertType is 22.
		if (!AppUtils.isBlankString(locationIdForNotification) && !AppUtils.isBlankString(alertIdForNotification))
		{
			ArrayList alerts = DatabaseManager.getInstance().query(AlertNotification.class,
					"LOCATION_STORE_ID='" + locationIdForNotification.replace("'", "''") + "' AND ALERT_ID='" + alertIdForNotification.replace("'", "''") + "'");
			if (alerts != null && !alerts.isEmpty() &&
					((AlertNotification) alerts.get(0)).alertType != 22)
			{
				// A popup is used when there is a current activity and a resumed current fragment;
				// otherwise showAlertNotification is used instead.
				if (AppNavigator.getInstance().getCurrentActivity() != null && AppNavigator.getInstance().getCurrentFragment() != null && AppNavigator.getInstance().getCurrentFragment().isResumed())
				{
					Logger.debug("AlertNotificationFetchCommTask", "Showing alert popup.");
					AlertNotificationDisplay.showAlert(((AlertNotification) alerts.get(0)));
				}
				else
				{
					Logger.debug("AlertNotificationFetchCommTask", "Showing alert notification.");
					AlertNotificationDisplay.showAlertNotification(((AlertNotification) alerts.get(0)));
				}
			}
		}
	}
}
