/*
 * Handles the acknowledge action from an alert notification. It checks the broadcast's action and
 * alert key. For a fully logged-in user with web notifications on, it looks up the stored alert by
 * that key and queues an acknowledgement task carrying the alert's notification, alert and
 * location store ids. When the user's session, EULA or confirmation is incomplete, it opens the
 * app instead. On both of these paths it cancels the notification whose id is the key's hashCode.
 */
package com.evvivan.smartfleet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.Logger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.alerts.AlertAcknowledgeCommTask;
import com.evvivan.smartfleet.dbobjects.AlertNotification;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;

import java.util.List;

import database.DatabaseManager;

/**
 * Broadcast receiver to listen for the Acknowledgment Intent from alert notifications.
 */
public class AlertAckNotificationReceiver extends BroadcastReceiver
{
    private static final String TAG = "AlertAckNotificationReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (intent == null) {
            Logger.error(TAG, "Intent is null.");
            return;
        }

        String action = intent.getAction();
        // The key is matched against the alert's ID column and, through its hashCode, also serves
        // as the notification id that gets cancelled.
        String alertKey = intent.getStringExtra("ALERT_ID_TO_ACK");

        // if either of these is invalid, no further processing
        if (!"com.evvivan.smartfleet.ACKNOWLEDGE_ALERT".equalsIgnoreCase(action)) {
            Logger.error(TAG, "Action is unknown ; " + action);
            return;
        }

        if (AppUtils.isBlankString(alertKey)) {
            Logger.error(TAG, "AlertNotification ID is empty.");
            return;
        }

        // make sure user is logged in
        if (UserManager.hasValidSession() && UserManager.hasEulaAccepted() && UserManager.isUserConfirmed()) {
            // Web notifications are enabled. Send the ack now directly.
            if (AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS", false)) {
                // Single quotes in the key are doubled so the value stays inside the quoted SQL
                // literal. Only the first matching row is used; when none matches, nothing is
                // queued but the notification is still cancelled below.
                List<AlertNotification> alertNotifications = DatabaseManager.getInstance().query(AlertNotification.class, "ID='" + alertKey.replace("'", "''") + "'");
                if (!alertNotifications.isEmpty()) {
                    AlertNotification alertNotification = alertNotifications.get(0);
                    CommunicationService.getInstance().enqueue(new AlertAcknowledgeCommTask(alertNotification.notificationId, alertNotification.alertId,
                            alertNotification.locationStoreId));
                }
            }
            else {
                // just log, nothing to do in this case.
                Logger.error(TAG, "Notifications are disabled. Ignoring ack.");
            }
            // remove the notification.
            StringUtils2.cancelNotification(BaseApplication.getAppContext(), alertKey.hashCode());
        }
        else {
            Logger.error(TAG, "User is still not logged in completely.");
            // Open the app.
            Intent launchIntent = new Intent(BaseApplication.getAppContext(), BaseActivity.class);
            // A receiver's context is not an activity, so starting an activity from it requires
            // the new-task flag.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            launchIntent.putExtra("ACTION", 14);
            context.startActivity(launchIntent);
            // Cancelled on this path too, so the notification goes away even though no
            // acknowledgement was sent.
            StringUtils2.cancelNotification(BaseApplication.getAppContext(), alertKey.hashCode());
        }
    }
}
