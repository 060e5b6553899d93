/*
 * Handles activity transition broadcasts sent to the PendingIntent that
 * PairingReminderAlarmManager registers. Only the newest event in a result counts, and only if it
 * is at most 30 seconds old. Entering a vehicle starts the reminder and a Bluetooth vehicle
 * search, and any other recent transition stops the reminder.
 */
package com.evvivan.smartfleet.pairingReminder;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

import com.evvivan.framework.util.Logger;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.DetectedActivity;

import java.util.List;

/**
 * Receiver for activity transition intents. Starts or stops the pairing
 * reminder based on the latest transition.
 */
public class PairingReminderActivityBroadcastReceiver extends BroadcastReceiver {

    private static final String TAG = "PairingReminderActivityBroadcastReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {

        // The constant is the receiver of equalsIgnoreCase, so a null action simply fails the
        // match; the action must equal the one set on the registered intent.
        if (intent == null || !"com.evvivan.smartfleet.PAIRING_REMINDER_ACTION".equalsIgnoreCase(intent.getAction())) {
            Logger.debug(TAG, "Received action. Either intent is null or action is not matching.");
            return;
        }

        // Intents without a transition result are ignored without logging.
        if (ActivityTransitionResult.hasResult(intent)) {
            ActivityTransitionResult result = ActivityTransitionResult.extractResult(intent);

            if (result == null) {
                Logger.debug(TAG, "ActivityTransition result is null.");
                return;
            }

            List<ActivityTransitionEvent> events = result.getTransitionEvents();

            if (events.isEmpty()) {
                Logger.debug(TAG, "ActivityTransition events are empty.");
                return;
            }

            // Only the last event in the list decides, and earlier events in the same batch are
            // dropped.
            ActivityTransitionEvent activity = events.get(events.size() - 1);

            // get time since activity in seconds
            long elapsedTime =
                ((SystemClock.elapsedRealtime() - (activity.getElapsedRealTimeNanos() / 1000000)) / 1000);

            Logger.debug(TAG, "Time elapsed since last event : " + elapsedTime + ", activityType : " +
                activity.getActivityType() + ", transition type : " + activity.getTransitionType());

            // consider only events of the last 30 seconds
            if (elapsedTime > 30) {
                return;
            }

            // entering a vehicle starts the reminder, anything else stops it.
            if (activity.getActivityType() == DetectedActivity.IN_VEHICLE) {
                if (activity.getTransitionType() == ActivityTransition.ACTIVITY_TRANSITION_ENTER) {
                    PairingReminderAlarmManager.getInstance().startReminder();
                    BluetoothReceiver.getInstance().findAndConnectWithVehicle(context, true);
                } else {
                    PairingReminderAlarmManager.getInstance().stopReminder();
                }
            } else {
                PairingReminderAlarmManager.getInstance().stopReminder();
            }
        }
    }

}
