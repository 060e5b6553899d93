/*
 * Renders an AlertNotification in three ways: a dialog for acknowledgement, an in-app banner, and
 * a system notification with custom expanded and collapsed layouts. showAlert picks the dialog for
 * the POPUP and POPUP_EVERYUSER priorities and the banner for every other priority.
 * showAlertNotification builds the system notification separately, and both public entry points
 * return early when the WEB_NOTIFICATIONS setting is false. The dialog and the expanded
 * notification share bindAlertViews, which fills the same view ids on either an inflated View or a
 * RemoteViews through setViewText and setViewVisibility. getAlertIconRes and formatDuration supply
 * the icon and duration text to all three paths, and acknowledging in the dialog queues a server
 * task and records the current user as a recipient in the local database.
 */
package com.evvivan.smartfleet.ui.fragments.alertNotifications;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import app.AppDialog;
import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.NotificationUtils;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.alerts.AlertAcknowledgeCommTask;
import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.receivers.AlertAckNotificationReceiver;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TirePressureAlertType;

import database.DatabaseManager;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

/**
 * Holds no fields; every method is static and reads only its alert argument and app-wide
 * singletons.
 */
public class AlertNotificationDisplay {

	/**
	 * Pass a View for the dialog or a RemoteViews for the notification; when both are given the
	 * View wins, because both helpers test it first. Title, time, icon, vehicle and driver are set
	 * for every type, then alertType decides rows three to six. Rows three and four are only ever
	 * hidden in this method, never re-shown, so a branch that does not use them must hide them
	 * itself.
	 */
	private static void bindAlertViews(final AlertNotification alert, View view, RemoteViews remoteView)
	{
		//Title and time
		setViewText(view, remoteView, R.id.alert_list_title, alert.alertName);
		// The date/time separator comes from the alert_date_time_separator resource, so the dialog
		// and the expanded notification format time the same way.
		setViewText(view, remoteView, R.id.alert_list_time, AppUtils.formatTimestamp(alert.alertTime, true, BaseApplication
			.getAppContext().getString(R.string.alert_date_time_separator)));

		//icon
		if (view != null) {
			// Same View-first precedence as setViewText; with both targets null no icon is set at
			// all.
			ImageView icon = view.findViewById(R.id.alert_list_icon);
			icon.setImageResource(getAlertIconRes(alert));
		} else if (remoteView != null) {
			remoteView.setImageViewResource(R.id.alert_list_icon, getAlertIconRes(alert));
		}


		// Vehicle
		setViewText(view, remoteView, R.id.alert_list_row_first_title,
			BaseApplication.getAppContext().getString(R.string.alert_vehicle_title));
		setViewText(view, remoteView, R.id.alert_list_row_first_text, alert.getVehicleDisplayName());

		//Driver
		setViewText(view, remoteView, R.id.alert_list_row_second_title,
			BaseApplication.getAppContext().getString(R.string.alert_driver_title));
		// Case 20 below overwrites this second row with the location, so the driver value here is
		// only the default for that row.
		setViewText(view, remoteView, R.id.alert_list_row_second_text, alert.getDriverDisplayName());

		//hide everything which might be visible
		setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_title, View.GONE);
		setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_text, View.GONE);
		setViewVisibility(view, remoteView, R.id.alert_list_row_sixth_title, View.GONE);
		setViewVisibility(view, remoteView, R.id.alert_list_row_sixth_text, View.GONE);

		// Any type without its own case falls to default, which shows only the location in row
		// three.
		switch (alert.alertType) {
			case 1: {
				// Avg Speed
				setViewText(view, remoteView, R.id.alert_list_row_third_title,
					BaseApplication.getAppContext().getString(R.string.alert_speed_title));

				// Row three holds the average speed as label, " : ", the rounded converted value
				// and the unit, e.g. a converted 63.6 renders as 64 plus the unit; a null average
				// shows "--" instead.
				StringBuilder sb = new StringBuilder();
				sb.append(BaseApplication.getAppContext().getString(R.string.alert_avg_title));
				sb.append(" : ");

				if (alert.averageSpeed != null) {
					sb.append(Math.round(AppUtils.convertSpeed(alert.averageSpeed.doubleValue())));
					sb.append(" ");
					sb.append(AppUtils.getSpeedUnit());
				} else {
					sb.append("--");
				}

				setViewText(view, remoteView, R.id.alert_list_row_third_text, sb.toString());

				//Peak Speed
				setViewText(view, remoteView, R.id.alert_list_row_fourth_title, "");
				// Row four's title was just set to an empty string, so only the peak text
				// identifies this row; a null peak again shows "--".
				StringBuilder speedSB = new StringBuilder();
				speedSB.append(BaseApplication.getAppContext().getString(R.string.alert_peak_title));
				speedSB.append(" : ");
				if (alert.peakSpeed != null) {
					speedSB.append(Math.round(AppUtils.convertSpeed(alert.peakSpeed.doubleValue())));
					speedSB.append(" ");
					speedSB.append(AppUtils.getSpeedUnit());
				} else {
					speedSB.append("--");
				}
				setViewText(view, remoteView, R.id.alert_list_row_fourth_text, speedSB.toString());

				// Idling
				setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_title, View.VISIBLE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_text, View.VISIBLE);
				setViewText(view, remoteView, R.id.alert_list_row_fifth_title,
					BaseApplication.getAppContext().getString(R.string.alert_idling_title));
				setViewText(view, remoteView, R.id.alert_list_row_fifth_text,
					formatDuration(alert.duration));

				// Location
				setViewVisibility(view, remoteView, R.id.alert_list_row_sixth_title, View.VISIBLE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_sixth_text, View.VISIBLE);
				setViewText(view, remoteView, R.id.alert_list_row_sixth_title,
					BaseApplication.getAppContext().getString(R.string.alert_location_title));
				// The address is shown only when location is non-null and its address is not blank
				// by AppUtils.isBlankString, otherwise "--"; every branch that shows a location
				// repeats this same test.
				setViewText(view, remoteView, R.id.alert_list_row_sixth_text,
					alert.location != null && !AppUtils.isBlankString(alert.location.address) ? alert.location.address : "--");
			}
			break;
			// Types 2, 3 and 10 share one layout: duration in row three and location in row four,
			// while rows five and six stay hidden from the reset.
			case 2:
			case 3:
			case 10: {
				//Idling
				setViewText(view, remoteView, R.id.alert_list_row_third_title,
					BaseApplication.getAppContext().getString(R.string.alert_idling_title));
				setViewText(view, remoteView, R.id.alert_list_row_third_text,
					formatDuration(alert.duration));

				// Location
				setViewText(view, remoteView, R.id.alert_list_row_fourth_title,
					BaseApplication.getAppContext().getString(R.string.alert_location_title));
				setViewText(view, remoteView, R.id.alert_list_row_fourth_text,
					alert.location != null && !AppUtils.isBlankString(alert.location.address) ? alert.location.address : "--");
			}
			break;
			case 41:
			{
				// Status
				setViewText(view, remoteView, R.id.alert_list_row_third_title,
					BaseApplication.getAppContext().getString(R.string.alert_cam_status));
				// A null or zero eventOnOff counts as disconnected and any other value as
				// connected, the same rule getAlertIconRes uses to pick the icon.
				String connected = BaseApplication.getAppContext()
					.getString(R.string.alert_cam_status_connected);
				String disconnected = BaseApplication.getAppContext()
					.getString(R.string.alert_cam_status_disconnected);
				setViewText(view, remoteView, R.id.alert_list_row_third_text,
					(alert.eventOnOff == null || alert.eventOnOff == 0) ? disconnected : connected);

				// Location
				setViewText(view, remoteView, R.id.alert_list_row_fourth_title,
					BaseApplication.getAppContext().getString(R.string.alert_location_title));
				setViewText(view, remoteView, R.id.alert_list_row_fourth_text,
					(alert.location != null && !AppUtils.isBlankString(alert.location.address)) ? alert.location.address : "--");
			}
			break;
			// Type 20 uses only the first two rows: the driver row is replaced by the location,
			// and rows three to six are all hidden, including five and six, which were already
			// hidden before the switch.
			case 20: {
				// Location in place of the driver row
				setViewText(view, remoteView, R.id.alert_list_row_second_title,
					BaseApplication.getAppContext().getString(R.string.alert_location_title));
				setViewText(view, remoteView, R.id.alert_list_row_second_text,
					alert.location != null && !AppUtils.isBlankString(alert.location.address) ? alert.location.address : "--");
				setViewVisibility(view, remoteView, R.id.alert_list_row_third_title, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_third_text, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fourth_title, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fourth_text, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_title, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_text, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_sixth_title, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_sixth_text, View.GONE);
			}
			break;
			case 21: {
				setViewText(view, remoteView, R.id.alert_list_row_third_title,
					BaseApplication.getAppContext().getString(R.string.alert_unauth_count_title));
				// The count is the number of comma-separated entries in unauthorizedUser, e.g.
				// "a,b,c" gives 3; String.split drops trailing empty strings, so "a,b," gives 2,
				// and a blank value shows "--".
				String count = "--";
				if (!AppUtils.isBlankString(alert.unauthorizedUser)) {
					String[] ids = alert.unauthorizedUser.split(",");
					count = "" + ids.length;
				}
				setViewText(view, remoteView, R.id.alert_list_row_third_text, count);


				//location
				setViewText(view, remoteView, R.id.alert_list_row_fourth_title,
					BaseApplication.getAppContext().getString(R.string.alert_location_title));
				setViewText(view, remoteView, R.id.alert_list_row_fourth_text,
					alert.location != null && !AppUtils.isBlankString(alert.location.address) ? alert.location.address : "--");
				break;
			}
			case 47: {
				// Type 47 shows the trimmed subTypes text in row three, or "--" when it is blank,
				// and hides rows four and five; row six is still hidden from the reset.
				setViewText(view, remoteView, R.id.alert_list_row_third_title,
					BaseApplication.getAppContext().getString(R.string.alert_tpms_event_title));
				setViewText(view, remoteView, R.id.alert_list_row_third_text,
					!AppUtils.isBlankString(alert.subTypes) ? alert.subTypes.trim() : "--");
				setViewVisibility(view, remoteView, R.id.alert_list_row_fourth_title, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fourth_text, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_title, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_text, View.GONE);
			}
			break;
			case 15: {
				// A duration of zero or less selects a single-reading layout with the current
				// speed and postedSpeed in row three and the location in row four. A positive
				// duration selects the average/peak layout, which also fills rows five and six.
				// The first branch calls intValue() on postedSpeed, so it expects postedSpeed to
				// be set.
				if (alert.duration <= 0) {
					//Speed
					setViewText(view, remoteView, R.id.alert_list_row_third_title,
						BaseApplication.getAppContext().getString(R.string.alert_speed_title));
					// Produces speed, unit, then the PSL label and the posted speed in
					// parentheses, e.g. converted values 72.4 and 60 give "72 <unit> (<label>:60
					// <unit>)".
					setViewText(view, remoteView, R.id.alert_list_row_third_text, Math.round(AppUtils
						.convertSpeed(alert.speed)) + " " + AppUtils.getSpeedUnit() + " (" +
						BaseApplication.getAppContext().getString(R.string.alert_psl_title) + ":" +
						Math.round(AppUtils.convertSpeed(alert.postedSpeed.intValue())) + " " + AppUtils
						.getSpeedUnit() + ")");

					//Location
					setViewText(view, remoteView, R.id.alert_list_row_fourth_title,
						BaseApplication.getAppContext().getString(R.string.alert_location_title));
					setViewText(view, remoteView, R.id.alert_list_row_fourth_text,
						(alert.location != null && !AppUtils.isBlankString(alert.location.address)) ? alert.location.address : "--");
				} else {
					//Speed
					setViewText(view, remoteView, R.id.alert_list_row_third_title,
						BaseApplication.getAppContext().getString(R.string.alert_speed_title));

					// Each speed is rounded after conversion and followed by the unit, or replaced
					// by "--" when null; average and peak are passed to alert_psl_speed_text as
					// its first and second format arguments.
					String avgSpeed = (alert.averageSpeed != null) ? (Math.round(AppUtils.convertSpeed(
						alert.averageSpeed.doubleValue())) + " " + AppUtils.getSpeedUnit()) : "--";
					String peakSpeed = (alert.peakSpeed != null) ? (Math.round(AppUtils.convertSpeed(
						alert.peakSpeed.doubleValue())) + " " + AppUtils.getSpeedUnit()) : "--";
					setViewText(view, remoteView, R.id.alert_list_row_third_text,
						String.format(BaseApplication.getAppContext()
							.getString(R.string.alert_psl_speed_text), avgSpeed, peakSpeed));

					//PSL min and Max
					setViewText(view, remoteView, R.id.alert_list_row_fourth_title,
						BaseApplication.getAppContext().getString(R.string.alert_psl_speed_psl_label));

					// firstPslSpeed and averagePslSpeed become the first and second format
					// arguments of alert_psl_speed_psl_text, each falling back to "--" when null.
					String pslMin = (alert.firstPslSpeed != null) ? (Math.round(AppUtils.convertSpeed(
						alert.firstPslSpeed.doubleValue())) + " " + AppUtils.getSpeedUnit()) : "--";
					String pslMax = (alert.averagePslSpeed != null) ? (Math.round(AppUtils.convertSpeed(
						alert.averagePslSpeed.doubleValue())) + " " + AppUtils.getSpeedUnit()) : "--";

					setViewText(view, remoteView, R.id.alert_list_row_fourth_text,
						String.format(BaseApplication.getAppContext()
							.getString(R.string.alert_psl_speed_psl_text), pslMin, pslMax));

					//Idling
					setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_title, View.VISIBLE);
					setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_text, View.VISIBLE);
					setViewText(view, remoteView, R.id.alert_list_row_fifth_title,
						BaseApplication.getAppContext().getString(R.string.alert_idling_title));
					setViewText(view, remoteView, R.id.alert_list_row_fifth_text,
						formatDuration(alert.duration));

					// Location
					setViewVisibility(view, remoteView, R.id.alert_list_row_sixth_title, View.VISIBLE);
					setViewVisibility(view, remoteView, R.id.alert_list_row_sixth_text, View.VISIBLE);
					setViewText(view, remoteView, R.id.alert_list_row_sixth_title,
						BaseApplication.getAppContext().getString(R.string.alert_location_title));
					setViewText(view, remoteView, R.id.alert_list_row_sixth_text,
						(alert.location != null && !AppUtils.isBlankString(alert.location.address)) ? alert.location.address : "--");
				}
			}
			break;
			// Shows only the location in row three and hides rows four and five; row six stays
			// hidden from the reset before the switch.
			default:
				setViewText(view, remoteView, R.id.alert_list_row_third_title,
					BaseApplication.getAppContext().getString(R.string.alert_location_title));
				setViewText(view, remoteView, R.id.alert_list_row_third_text,
					alert.location != null && !AppUtils.isBlankString(alert.location.address) ? alert
						.location.address : "--");
				setViewVisibility(view, remoteView, R.id.alert_list_row_fourth_title, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fourth_text, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_title, View.GONE);
				setViewVisibility(view, remoteView, R.id.alert_list_row_fifth_text, View.GONE);
				break;
		}
	}

	/**
	 * Writes to the View when one is given, otherwise to the RemoteViews, and does nothing when
	 * both are null. With a View the layout must contain viewId, because findViewById returns null
	 * for a missing id and setText would then throw.
	 */
	private static void setViewText(View view, RemoteViews remoteViews, int viewId, String textStr) {
		if (view != null) {
			TextView textView = view.findViewById(viewId);
			textView.setText(textStr);
		}
		else if (remoteViews != null) {
			remoteViews.setTextViewText(viewId, textStr);
		}
	}

	/**
	 * Uses the same precedence as setViewText. On RemoteViews the visibility is recorded as a call
	 * to the target view's setVisibility(int) by method name, and it is applied when the
	 * notification layout is inflated.
	 */
	private static void setViewVisibility(View view, RemoteViews remoteViews, int viewId,
		int visibility) {
		if (view != null) {
			view.findViewById(viewId).setVisibility(visibility);
		}
		else if (remoteViews != null) {
			remoteViews.setInt(viewId, "setVisibility", visibility);
		}
	}

	/**
	 * Maps alertType to a drawable and returns news_icon for any type not listed, such as 5 or 11.
	 * Only types 41 and 47 look at other fields of the alert.
	 */
	static int getAlertIconRes(AlertNotification alert) {
		switch (alert.alertType) {
			case 0:
				return R.drawable.alert_ic_geofence;
			case 1:
				return R.drawable.alert_ic_speeding;
			case 2:
				return R.drawable.alert_ic_stop;
			case 3:
				return R.drawable.alert_ic_idling;
			case 4:
				return R.drawable.alert_ic_device;
			case 6:
				return R.drawable.alert_ic_unauth_vehicle;
			case 7:
				return R.drawable.alert_ic_braking;
			case 8:
				return R.drawable.alert_ic_acceleration;
			case 9:
				return R.drawable.alert_ic_engine_light;
			case 10:
				return R.drawable.alert_ic_not_tracking;
			case 13:
				return R.drawable.alert_ic_low_fuel;
			case 14:
				return R.drawable.alert_ic_ignition;
			case 15:
				return R.drawable.alert_ic_psl;
			case 16:
				return R.drawable.alert_ic_low_battery;
			case 17:
				return R.drawable.alert_ic_cornering;
			case 18:
				return R.drawable.alert_ic_painc;
			case 19:
				return R.drawable.alert_ic_seatbelt;
			case 20:
				return R.drawable.alert_ic_unknown_driver;
			case 21:
				return R.drawable.alert_ic_occupant_count;
			case 22:
				return R.drawable.alert_ic_beacon_unused;
			// Same on/off rule as the status text: null or 0 gives the disconnect icon.
			case 41: {
				if (alert.eventOnOff != null && alert.eventOnOff != 0) {
					return R.drawable.alert_ic_cam_connect;
				} else {
					return R.drawable.alert_ic_cam_disconnect;
				}
			}
			case 46:
				return R.drawable.alert_ic_backup;
			case 47:
				// A subTypeId that fromId recognises decides the icon directly; the code searches
				// the subTypes text only when fromId returns null.
				TirePressureAlertType tpms = TirePressureAlertType.fromId(alert.subTypeId);
				if (tpms == null) {
					if (AppUtils.isBlankString(alert.subTypes)) {
						return R.drawable.news_icon;
					}
					else if (alert.subTypes.toLowerCase().contains("resolved")) {
						return R.drawable.alert_ic_tpms_resolved;
					}
					else if (alert.subTypes.toLowerCase().contains("high")) {
						return R.drawable.alert_ic_tpms_high;
					}
					else {
						return R.drawable.alert_ic_tpms_low;
					}
				}
				else {
					switch (tpms) {
						case LOW_PRESSURE_SLOW_LEAK:
						case LOW_PRESSURE_WARNING:
						case CRITICAL_LOW_PRESSURE:
							return R.drawable.alert_ic_tpms_low;
						case HIGH_PRESSURE_WARNING:
						case CRITICAL_HIGH_PRESSURE:
							return R.drawable.alert_ic_tpms_high;
						case HIGH_PRESSURE_SLOW_LEAK_RESOLVED:
						case HIGH_PRESSURE_RESOLVED:
						case LOW_PRESSURE_RESOLVED:
						case LOW_PRESSURE_SLOW_LEAK_RESOLVED:
							return R.drawable.alert_ic_tpms_resolved;
						// Any TirePressureAlertType constant not listed above gets news_icon.
						default:
							return R.drawable.news_icon;
					}
				}
			// Every path in case 47 returns, so control never falls through into case 48.
			case 48:
				return R.drawable.alert_ic_collision;
			default:
				return R.drawable.news_icon;
		}
	}

	/**
	 * Splits the seconds into days, hours, minutes and seconds by subtracting each larger unit
	 * already counted, then joins the non-zero parts with spaces. For example, 90061 gives "1d 1h
	 * 1m 1s" and 3600 gives "1h".
	 */
	static String formatDuration(int durationInSec) {
		long days = TimeUnit.SECONDS.toDays(durationInSec);
		long hours = TimeUnit.SECONDS.toHours(durationInSec) - TimeUnit.DAYS
			.toHours(days);
		long minutes = TimeUnit.SECONDS.toMinutes(durationInSec) - TimeUnit.DAYS
			.toMinutes(days) - TimeUnit.HOURS.toMinutes(hours);
		long seconds = durationInSec - TimeUnit.DAYS.toSeconds(days) - TimeUnit.HOURS
			.toSeconds(hours) - TimeUnit.MINUTES.toSeconds(minutes);

		StringBuilder duration = new StringBuilder();
		if (days > 0) {
			duration.append(days).append("d");
		}

		if (hours > 0) {
			if (duration.length() > 0) {
				duration.append(" ");
			}
			duration.append(hours).append("h");
		}

		if (minutes > 0) {
			if (duration.length() > 0) {
				duration.append(" ");
			}
			duration.append(minutes).append("m");
		}

		// Seconds are also written when no other part was, so an input of 0 yields "0s" rather
		// than an empty string.
		if (seconds > 0 || duration.length() == 0) {
			if (duration.length() > 0) {
				duration.append(" ");
			}
			duration.append(seconds).append("s");
		}

		return duration.toString();
	}

	/**
	 * Returns for a null alert or when WEB_NOTIFICATIONS is false. Otherwise it shows the
	 * acknowledgement dialog for POPUP and POPUP_EVERYUSER and a banner for any other priority.
	 * The constants sit on the left of equals, so a null priority also goes to the banner.
	 */
	public static void showAlert(final AlertNotification alert) {

		if (alert == null) {
			return;
		}

		if (!AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS", false)) {
			return;
		}

		if ("POPUP".equals(alert.priority) || "POPUP_EVERYUSER".equals(alert.priority)) {
			// The dialog is built in a runnable handed to postToUi. The current activity is read
			// when the runnable runs, and if there is none the alert gets no dialog.
			AppNavigator.getInstance().postToUi(new Runnable() {
				@Override
				public void run() {

					Activity activity = AppNavigator.getInstance().getCurrentActivity();
					if(activity == null)
						return;

					final AppDialog.Builder builder = new AppDialog.Builder(activity);
					builder.setCancelable(false);
					View layout = LayoutInflater.from(AppNavigator.getInstance().getCurrentActivity())
						.inflate(R.layout.alert_acknowledgment_prompt, null, false);
					// Bound with a View and a null RemoteViews, so every row helper writes
					// straight into the inflated layout.
					bindAlertViews(alert, layout, null);

					final TextView btnAcknowledge = layout.findViewById(R.id.alert_ack_prompt_btn_ack);
					final TextView btnCancel = layout.findViewById(R.id.alert_ack_prompt_btn_cancel);

					// The value returned by builder.setButton becomes the button's click listener.
					// It is attached even when acknowledgement is disabled, but the button is
					// hidden below in that case.
					btnAcknowledge.setOnClickListener(builder.setButton(new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The server acknowledgement is queued first, then mirrored locally.
							// The current user's recipient entry gets their id, name and the
							// current time in milliseconds; an entry is added if the user is not
							// yet listed, and a list is created if there is none. In every case
							// the alert is written back through DatabaseManager.update.
							CommunicationService.getInstance().enqueue(new AlertAcknowledgeCommTask(alert.notificationId, alert.alertId,
								alert.locationStoreId));
							if(alert.recipients != null) {
								boolean found = false;
								for(AlertNotification.Recipient r : alert.recipients) {
									// Matches on userId, and the loop stops at the first match, so
									// only one recipient entry is updated.
									if(UserManager.getCurrentUser().userId.equals(r.userId)) {
										r.acknowledgedBy = UserManager.getCurrentUser().userId;
										r.acknowledgedAt = System.currentTimeMillis();
										r.acknowledgerUserName = UserManager.getCurrentUser().userName;
										found = true;
										break;
									}
								}
								if(!found) {
									AlertNotification.Recipient recipient = new AlertNotification.Recipient();
									recipient.acknowledgedBy = UserManager.getCurrentUser().userId;
									recipient.acknowledgedAt = System.currentTimeMillis();
									recipient.acknowledgerUserName = UserManager.getCurrentUser().userName;
									recipient.userId = UserManager.getCurrentUser().userId;
									recipient.userName = UserManager.getCurrentUser().userName;
									alert.recipients.add(recipient);
								}
								DatabaseManager.getInstance().update(alert);
							}
							else {
								AlertNotification.Recipient recipient = new AlertNotification.Recipient();
								recipient.acknowledgedBy = UserManager.getCurrentUser().userId;
								recipient.acknowledgedAt = System.currentTimeMillis();
								recipient.acknowledgerUserName = UserManager.getCurrentUser().userName;
								recipient.userId = UserManager.getCurrentUser().userId;
								recipient.userName = UserManager.getCurrentUser().userName;
								alert.recipients = new ArrayList<>();
								alert.recipients.add(recipient);
								DatabaseManager.getInstance().update(alert);
							}
							// After the dialog is dismissed, the app navigates to
							// AlertCenterFragment so the acknowledged alert can be seen in the
							// list.
							dialog.dismiss();
							AppNavigator.getInstance().navigateToFragment(AlertCenterFragment.class);
						}
					}, DialogInterface.BUTTON_POSITIVE));

					// With WEB_NOTIFICATIONS_ACK on, POPUP offers acknowledge and cancel, while
					// POPUP_EVERYUSER offers only acknowledge. With it off, the dialog has no
					// acknowledge button and a single OK button registered as the neutral button.
					if (AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS_ACK", false)) {
						btnAcknowledge.setVisibility(View.VISIBLE);
						if (!"POPUP_EVERYUSER".equals(alert.priority)) {
							btnCancel.setVisibility(View.VISIBLE);
							btnCancel.setText(R.string.cancel);
							// Cancel is registered with a null listener, so it adds no action of
							// its own; the same holds for the OK button below.
							btnCancel.setOnClickListener(builder.setButton(null, DialogInterface.BUTTON_NEGATIVE));
						}
						else {
							btnCancel.setVisibility(View.GONE);
						}
					}
					else {
						btnAcknowledge.setVisibility(View.GONE);
						btnCancel.setText(R.string.ok);
						btnCancel.setVisibility(View.VISIBLE);
						btnCancel.setOnClickListener(builder.setButton(null, DialogInterface.BUTTON_NEUTRAL));
					}

					builder.setView(layout);
					builder.show();
				}
			});
		}
		else {
			showAlertBanner(alert);
		}
	}

	/**
	 * Builds a plain-text body of the alert name, then newline-separated "label : value" lines
	 * chosen by alertType, and shows it as a banner with the alert's icon and a view button. Types
	 * with no case, such as 12, add nothing, leaving the name followed by a newline.
	 */
	private static void showAlertBanner(final AlertNotification alert) {
		StringBuilder bodyText = new StringBuilder(alert.alertName);
		bodyText.append("\n");
		switch (alert.alertType) {
			// These types get only the vehicle line.
			case 0:
			case 4:
			case 6:
			case 7:
			case 8:
			case 9:
			case 13:
			case 14:
			case 16:
			case 17:
			case 19:
			case 20: {
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName());
			}
			break;
			case 1: {
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName());
				// Average and peak lines are added only for non-null values; unlike the dialog
				// layout, there is no "--" placeholder.
				if (alert.averageSpeed != null) {
					bodyText.append("\n")
						.append(BaseApplication.getAppContext().getString(
							R.string.alert_speed_avg_title)).append(" : ").append(
							Math.round(AppUtils.convertSpeed(alert.averageSpeed.doubleValue()))).append(" ")
						.append(AppUtils.getSpeedUnit());
				}
				if (alert.peakSpeed != null) {
					bodyText.append("\n")
						.append(BaseApplication.getAppContext().getString(
							R.string.alert_speed_peak_title)).append(" : ").append(
							Math.round(AppUtils.convertSpeed(alert.peakSpeed.doubleValue()))).append(" ")
						.append(AppUtils.getSpeedUnit());
				}
			}
			break;
			case 2:
			case 3:
			case 10: {
				// Vehicle plus the formatted duration, e.g. 3661 seconds gives "1h 1m 1s".
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName()).append("\n")
					.append(BaseApplication.getAppContext().getString(
						R.string.alert_duration_title)).append(" : ").append(
						formatDuration(alert.duration));
			}
			break;
			// These types get vehicle and driver lines.
			case 5:
			case 11:
			case 23:
			case 24:
			case 25:
			case 26:
			case 27:
			case 28:
			case 29:
			case 30:
			case 31:
			case 32:
			case 33:
			case 34:
			case 35:
			case 36:
			case 37:
			case 46: {
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName()).append("\n")
					.append(BaseApplication.getAppContext().getString(
						R.string.alert_driver_title)).append(" : ")
					.append(alert.getDriverDisplayName());
			}
			break;
			case 15: {
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName()).append("\n");
				// Uses the same duration split as bindAlertViews, but here the PSL label is the
				// literal "(PSL: " rather than a string resource.
				if(alert.duration <= 0) {
					bodyText
						.append(BaseApplication.getAppContext().getString(R.string.alert_speed_title))
						.append(" : ")
						.append(Math.round(AppUtils.convertSpeed(alert.speed))).append(" ")
						.append(AppUtils.getSpeedUnit()).append(" (PSL: ")
						.append(Math.round(AppUtils.convertSpeed(alert.postedSpeed.intValue()))).append(" ")
						.append(AppUtils.getSpeedUnit()).append(")")
				;
				} else {
					String avgSpeed = alert.averageSpeed != null ? (Math.round(AppUtils.convertSpeed(alert.averageSpeed.doubleValue())) + " "
						+ AppUtils.getSpeedUnit()) : "--";
					String peakSpeed = alert.peakSpeed != null ?(Math.round(AppUtils.convertSpeed(alert.peakSpeed.doubleValue())) + " "
						+ AppUtils.getSpeedUnit()) : "--";

					bodyText
						.append(BaseApplication.getAppContext()
							.getString(R.string.alert_speed_title)).append(" : ")
						.append(String.format(BaseApplication.getAppContext()
							.getString(R.string.alert_psl_speed_text), avgSpeed,
							peakSpeed)).append("\n")
						.append(BaseApplication.getAppContext()
							.getString(R.string.alert_psl_speed_psl_label)).append(" : ");

					String pslMin = alert.firstPslSpeed != null ? (Math.round(AppUtils.convertSpeed(alert.firstPslSpeed.doubleValue())) + " "
						+ AppUtils.getSpeedUnit()) : "--";
					String pslMax = alert.averagePslSpeed != null ? (Math.round(AppUtils.convertSpeed(alert.averagePslSpeed.doubleValue())) + " "
						+ AppUtils.getSpeedUnit()) : "--";
					bodyText.append(String.format(BaseApplication.getAppContext()
						.getString(R.string.alert_psl_speed_psl_text), pslMin,
						pslMax));
				}
			}
			break;
			// These two types get only the driver line.
			case 18:
			case 22: {
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_driver_title)).append(" : ")
					.append(alert.getDriverDisplayName());
			}
			break;
			case 21: {
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName()).append("\n")
					.append(BaseApplication.getAppContext().getString(
						R.string.alert_unauth_count_title)).append(" : ");
				// Uses the same comma count as the dialog, e.g. "a,b,c" appends 3 and a blank
				// value appends "--".
				String value = "--";
				if(!AppUtils.isBlankString(alert.unauthorizedUser)) {
					String[] ids = alert.unauthorizedUser.split(",");
					value = "" + ids.length;
				}
				bodyText.append(value);
			}
			break;
			case 48:
			{
				// Type 48 lists vehicle, driver and location, with "--" for a missing or blank
				// address.
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName()).append("\n")
					.append(BaseApplication.getAppContext().getString(
						R.string.alert_driver_title)).append(" : ")
					.append(alert.getDriverDisplayName()).append("\n")
					.append(BaseApplication.getAppContext().getString(
						R.string.alert_location_title)).append(" : ")
					.append(alert.location != null && !AppUtils.isBlankString(alert.location.address) ? alert.location.address : "--");
			}
			break;
			case 41:
			{
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName()).append("\n")
					.append(BaseApplication.getAppContext().getString(
						R.string.alert_cam_status));
				String connected = BaseApplication.getAppContext().getString(R.string.alert_cam_status_connected);
				String disconnected= BaseApplication.getAppContext().getString(R.string.alert_cam_status_disconnected);
				// Null or 0 means disconnected, as in bindAlertViews and getAlertIconRes.
				String status = (alert.eventOnOff == null || alert.eventOnOff == 0) ? disconnected : connected;
				bodyText.append(" : ").append(status);
			}
			break;
			case 47:
			{
				// subTypes is appended as it is, without the trim or "--" fallback used in
				// bindAlertViews.
				bodyText.append(BaseApplication.getAppContext()
					.getString(R.string.alert_vehicle_title)).append(" : ")
					.append(alert.getVehicleDisplayName()).append("\n")
					.append(BaseApplication.getAppContext().getString(
						R.string.alert_driver_title)).append(" : ")
					.append(alert.getDriverDisplayName()).append("\n")
					.append(BaseApplication.getAppContext().getString(
						R.string.alert_tpms_event_title)).append(" : ")
					.append(alert.subTypes);
			}
			break;
			default:
				break;
		}


		// The view button dismisses the banner, then opens AlertCenterFragment only when it is
		// neither the current fragment nor reported by hasFragment. If either check finds one, no
		// new instance is shown.
		AppNavigator.getInstance().showBanner(getAlertIconRes(alert), null, bodyText.toString(),
			BaseApplication.getAppContext().getString(R.string.alert_banner_btn_view), new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					AppNavigator.getInstance().dismissBanner();
					if (!(AppNavigator.getInstance().getCurrentFragment() instanceof AlertCenterFragment) &&
						!AppNavigator.getInstance().hasFragment(AlertCenterFragment.class.getName())) {
						AppNavigator.getInstance()
							.showFragment(new AlertCenterFragment());
					}
				}
			}, AppNavigator.bannerType, 5000L);
	}

	/**
	 * Logs and returns when WEB_NOTIFICATIONS is false; otherwise posts a notification whose
	 * expanded view is filled by bindAlertViews and whose collapsed view shows only icon, title
	 * and time.
	 */
	public static void showAlertNotification(AlertNotification alert) {
		if (!AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS", false)) {
			StringUtils2.log("AlertNotificationFetchCommTask", "Notifications are disabled. Ignoring showing notification.");
			return;
		}
		// Posts on the AFM_DEFAULT_CHANNEL channel. Auto-cancel removes the notification when its
		// content is tapped, the lights are green with 500 ms on and 3000 ms off, and the
		// vibration pattern is no delay followed by 100 ms.
		NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getAppContext(),
			"AFM_DEFAULT_CHANNEL")
			.setSmallIcon(R.drawable.ic_notification)
			.setAutoCancel(true)
			.setColor(Color.parseColor("#4A5767"))
			.setStyle(new NotificationCompat.BigTextStyle())
			.setLights(Color.GREEN, 500, 3000)
			.setVibrate(new long[]{0, 100});

		// Tapping opens BaseActivity with the ACTION extra 14 and the alert name under
		// NOTIFICATION_TITLE; BaseActivity decides what these extras do.
		Intent toBeLaunched = new Intent(BaseApplication.getAppContext(), BaseActivity.class);
		toBeLaunched.putExtra("ACTION", 14);
		toBeLaunched.putExtra("NOTIFICATION_TITLE", alert.alertName);

		// FLAG_CANCEL_CURRENT replaces an existing PendingIntent that has the same request code
		// and a matching intent. From Android 12 (S) a mutability flag is required, so
		// FLAG_IMMUTABLE is added there. The acknowledge broadcast below reuses these flags.
		int flags = PendingIntent.FLAG_CANCEL_CURRENT;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			flags |= PendingIntent.FLAG_IMMUTABLE;
		}
		// From Android 14 the creator of a PendingIntent must opt in before it can start an
		// activity from the background, and MODE_BACKGROUND_ACTIVITY_START_ALLOWED grants that; on
		// older versions the bundle carries no such mode.
		ActivityOptions options = ActivityOptions.makeBasic();
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
		}
		// The request code is alert.hashCode(); the acknowledge broadcast below reuses the same
		// code, but it is a different kind of PendingIntent with a different intent.
		builder.setContentIntent(PendingIntent.getActivity(BaseApplication.getAppContext(), alert.hashCode(), toBeLaunched
			, flags, options.toBundle()));

		RemoteViews bigView = new RemoteViews(BaseApplication.getAppContext().getPackageName(),
			R.layout.alert_notification_big);
		// A null View makes every helper in bindAlertViews write to bigView.
		bindAlertViews(alert, null, bigView);
		builder.setCustomBigContentView(bigView);

		RemoteViews smallView = new RemoteViews(BaseApplication.getAppContext().getPackageName(),
			R.layout.alert_notification_small);
		// The collapsed layout is filled directly rather than through bindAlertViews, and it uses
		// a literal " at " separator for the time.
		smallView.setImageViewResource(R.id.alert_list_icon, getAlertIconRes(alert));
		smallView.setTextViewText(R.id.alert_list_title, alert.alertName);
		smallView.setTextViewText(R.id.alert_list_time, AppUtils.formatTimestamp(alert.alertTime, true, " at "));
		builder.setCustomContentView(smallView);

		// The acknowledge action is added only when WEB_NOTIFICATIONS_ACK is on and either a POPUP
		// alert has isAcknowledged() false or a POPUP_EVERYUSER alert has
		// isAcknowledgedByCurrentUser() false. && binds tighter than ||, so each priority is
		// paired with its own check.
		if (AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS_ACK", false)) {
			if ("POPUP".equals(alert.priority) && !alert.isAcknowledged() ||
				"POPUP_EVERYUSER".equals(alert.priority) && !alert.isAcknowledgedByCurrentUser()) {
				Intent ackIntent = new Intent(BaseApplication.getAppContext(), AlertAckNotificationReceiver.class);
				ackIntent.setAction("com.evvivan.smartfleet.ACKNOWLEDGE_ALERT");
				ackIntent.putExtra("ALERT_ID_TO_ACK", alert.notificationId);
				PendingIntent pendingIntent = PendingIntent.getBroadcast(BaseApplication.getAppContext(), alert
					.hashCode(), ackIntent, flags);
				builder.addAction(R.drawable.placepicker_ic_check, BaseApplication.getAppContext().getString(R.string.alert_btn_acknowledge), pendingIntent);
				// Ongoing notifications cannot be swiped away; only POPUP_EVERYUSER gets this, and
				// only while it still shows the acknowledge action.
				if ("POPUP_EVERYUSER".equals(alert.priority)) {
					builder.setOngoing(true);
				}
			}
		}

		Notification notification = builder.build();
		// DEFAULT_SOUND is OR-ed into the built notification's defaults, keeping any default flags
		// already set.
		notification.defaults |= Notification.DEFAULT_SOUND;
		// The notification id comes from notificationId, so showing the same alert again replaces its
		// earlier notification instead of adding a second one.
		NotificationUtils.notifyUser(BaseApplication.getAppContext(), alert.notificationId.hashCode(), notification);
	}
}
