/*
 * Drives the pairing reminder from the user's detected activity. registerTransitions subscribes to
 * IN_VEHICLE and WALKING enter and exit transitions, which are delivered to
 * PairingReminderActivityBroadcastReceiver, and the receiver calls startReminder or stopReminder.
 * startReminder checks the pairing conditions, tries a Bluetooth vehicle connection and runs
 * triggerReminder on a single-thread scheduler. triggerReminder notifies, vibrates, plays a tone
 * and reschedules itself every 3 minutes while a persisted count allows. Shared state is guarded
 * by the static LOCK, and stopAll tears everything down and drops the singleton.
 */
package com.evvivan.smartfleet.pairingReminder;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ToneGenerator;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.Logger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.FleetBaseFragment;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionRequest;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * Starts and stops reminders based on activities of user, Whenever new activity
 * occurs start or stop the reminder.
 */
public class PairingReminderAlarmManager {

	private PairingReminderAlarmManager() {
	}

	private static final String TAG = "PairingReminderAlarmManager";

	private static final Object LOCK = new Object();

	/**
	 * Static, unlike the other state. A non-null value means a reminder chain was scheduled and
	 * not yet stopped, which blocks a second start and lets triggerReminder keep rescheduling.
	 */
	private static ScheduledFuture reminderFuture;

	private static PairingReminderAlarmManager instance;

	/**
	 * Reused across registrations and cleared only once unregistration succeeds.
	 */
	private PendingIntent transitionIntent;

	/**
	 * Set once the request is sent, so repeated calls do not register twice.
	 */
	private boolean registered;

	private ToneGenerator toneGenerator;

	private Runnable reminderTask;

	/**
	 * Lazily creates the singleton under LOCK; after stopAll a new instance with empty state is
	 * returned.
	 */
	public static PairingReminderAlarmManager getInstance() {
		synchronized (LOCK) {
			if (instance == null) {
				instance = new PairingReminderAlarmManager();
			}
			return instance;
		}
	}

	public static boolean isInitialized() {
		synchronized (LOCK) {
			return instance != null;
		}
	}

	private ScheduledExecutorService scheduler;

	private static void onRegisterSuccess(Void unused) {
		Logger.debug(TAG, "Transition registered successfully.");
	}

	private static void onRegisterFailure(Exception e) {
		Logger.error(TAG, "Error while registering transitions.", e);
	}

	/**
	 * Shows the reminder notification, vibrates, plays a tone and reschedules
	 * itself while the reminder count allows it.
	 */
	private void triggerReminder() {
		showNotification();

		Vibrator vibrator = (Vibrator) BaseApplication.getAppContext().getSystemService(Context.VIBRATOR_SERVICE);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// The waveform starts at once, vibrates 400 ms, pauses 200 ms and vibrates 400 ms
			// again; -1 means it does not repeat.
			VibrationEffect timings = VibrationEffect.createWaveform(new long[]{0, 400, 200, 400}, -1);
			vibrator.vibrate(timings);
		} else {
			vibrator.vibrate(500);
		}

		if (toneGenerator == null) {
			toneGenerator = new ToneGenerator(AudioManager.STREAM_SYSTEM, 200);
		}

		toneGenerator.startTone(39, 15000);

		// The count is kept in preferences, and a missing entry reads as 0.
		int reminderCount = AppPreferences.getInstance().getInt("PAIRING_BT_REMINDER_COUNT", 0);

		Logger.debug(TAG, "Reminder count : " + reminderCount);

		synchronized (LOCK) {
			// Reschedules only while the chain is live (stopReminder nulls reminderFuture) and the
			// count is at most 5. Starting from 0, the runs read 0 through 6 and store 1 through
			// 6, so there are 7 reminders 3 minutes apart, and the run that reads 6 ends the
			// chain.
			if (reminderCount <= 5 && reminderFuture != null && scheduler != null) {
				AppPreferences.getInstance().putInt("PAIRING_BT_REMINDER_COUNT", reminderCount + 1);
				reminderFuture = scheduler.schedule(reminderTask, 3, TimeUnit.MINUTES);
			}
		}

		try {
			BaseFragment currentFragment = AppNavigator.getInstance().getCurrentFragment();

			// Also asks the visible screen, when it is a FleetBaseFragment, to run its vehicle
			// pairing check.
			if ((currentFragment instanceof FleetBaseFragment)) {
				((FleetBaseFragment) currentFragment).checkVehiclePairing(true, true);
			}
		} catch (Exception ex) {

		}
	}

	private void onUnregisterSuccess(Void unused) {
		// Runs asynchronously after stopAll. The method reference binds the instance that asked
		// for removal, so it clears that instance's intent even after the singleton was dropped.
		transitionIntent.cancel();
		transitionIntent = null;
		Logger.debug(TAG, "ActivityTransition updates are stopped.");
	}

	private static void onUnregisterFailure(Exception e) {
		Logger.error(TAG, "Error while unregistering pairing reminder.", e);
	}

	/**
	 * Shows the pairing reminder notification which opens the app.
	 */
	private void showNotification() {
		Intent intent = new Intent(BaseApplication.getAppContext(), BaseActivity.class);
		intent.setAction(Intent.ACTION_MAIN);
		intent.addCategory(Intent.CATEGORY_LAUNCHER);
		// 1012 matches the notification id below, which stopAll also uses to cancel the
		// notification.
		intent.putExtra("ACTION", 1012);

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
			// From Android 12 every PendingIntent must declare its mutability, so the flag is
			// added only there.
			flags |= PendingIntent.FLAG_MUTABLE;
		}

		ActivityOptions activityOptions = ActivityOptions.makeBasic();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
			// On Android 14 and later the options opt this PendingIntent in to starting the
			// activity from the background.
			activityOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
		}

		PendingIntent pendingIntent =
			PendingIntent.getActivity(BaseApplication.getAppContext(), 0, intent, flags, activityOptions.toBundle());

		NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getAppContext(), "AFM_PERSISTABLE_CHANNEL")
			.setSmallIcon(R.drawable.ic_notification)
			.setAutoCancel(true)
			.setContentIntent(pendingIntent)
			.setColor(Color.parseColor("#4A5767"))
			.setContentText(BaseApplication.getAppContext().getString(R.string.driver_id_reminder_notification_msg))
			.setContentTitle(BaseApplication.getAppContext().getString(R.string.driver_id_reminder_notification_title));

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle(BaseApplication.getAppContext().getString(R.string.driver_id_reminder_notification_title));
		style.bigText(BaseApplication.getAppContext().getString(R.string.driver_id_reminder_notification_msg));

		builder.setStyle(style);
		builder.setLights(Color.GREEN, 500, 3000);
		builder.setContentIntent(pendingIntent);

		Notification notif = builder.build();

		StringUtils2.showNotification(BaseApplication.getAppContext(), 1012, notif);
	}

	/**
	 * Registers the transitions to detect change in activity.
	 */
	public void registerTransitions() {
		synchronized (LOCK) {
			Logger.error(TAG, "start called.");
			if (registered) {
				return;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
				// From Android 10 activity recognition is a runtime permission. When it is missing
				// the method returns before setting registered, so a later call tries again.
				if (!PermissionUtils.checkAndRequestPermissions(
					10004, R.string.permission_pair_reminder_explain, Manifest.permission.ACTIVITY_RECOGNITION)) {
					Logger.error(TAG, "App doesn't have ACTIVITY_RECOGNITION permission.");
					return;
				}
			}

			List<ActivityTransition> transitions = new ArrayList<>();

			transitions.add(new ActivityTransition.Builder()
								.setActivityType(DetectedActivity.IN_VEHICLE)
								.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
								.build());
			transitions.add(new ActivityTransition.Builder()
								.setActivityType(DetectedActivity.IN_VEHICLE)
								.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
								.build());
			transitions.add(new ActivityTransition.Builder()
								.setActivityType(DetectedActivity.WALKING)
								.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_ENTER)
								.build());
			transitions.add(new ActivityTransition.Builder()
								.setActivityType(DetectedActivity.WALKING)
								.setActivityTransition(ActivityTransition.ACTIVITY_TRANSITION_EXIT)
								.build());

			ActivityTransitionRequest request = new ActivityTransitionRequest(transitions);

			// The broadcast intent is built once and reused; its action must match the one
			// PairingReminderActivityBroadcastReceiver checks.
			if (transitionIntent == null) {
				Intent intent = new Intent(BaseApplication.getAppContext(), PairingReminderActivityBroadcastReceiver.class);
				intent.setAction("com.evvivan.smartfleet.PAIRING_REMINDER_ACTION");

				int flags = PendingIntent.FLAG_UPDATE_CURRENT;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
					flags |= PendingIntent.FLAG_IMMUTABLE;
				}
				transitionIntent = PendingIntent.getBroadcast(BaseApplication.getAppContext(), 1001, intent, flags);
			}

			Task<Void> task =
				ActivityRecognition.getClient(BaseApplication.getAppContext()).requestActivityTransitionUpdates(request, transitionIntent);
			task.addOnSuccessListener(PairingReminderAlarmManager::onRegisterSuccess);
			task.addOnFailureListener(PairingReminderAlarmManager::onRegisterFailure);
			registered = true;
		}
	}

	void startReminder() {
		synchronized (LOCK) {
			Logger.error(TAG, "Start reminder called.");
			// Each check below returns early. A reminder is scheduled only when pairing is
			// enabled, the type is 0, 1, 3 or 7, the user is not yet paired, no manual override
			// applies, audio reminders are on and no chain is running.
			if (!AppUtils.isPairingEnabled()) {
				Logger.error(TAG, "Pairing is not enabled, ignore reminder.");
				return;
			}

			int pairingType = AppUtils.getPairingType();

			if ((pairingType == 1) ||
				(pairingType == 0) ||
				(pairingType == 3) ||
				(pairingType == 7)) {
				// proceed with paring check
			} else {
				Logger.error(TAG, "Ignore reminder. Pairing Type is : " + pairingType);
				return;
			}

			// type 1 is paired when the Bluetooth device is connected, types 0 and 7
			// when the current user is paired
			if (((pairingType == 1) && BluetoothManager.getInstance(BaseApplication.getAppContext()).isConnected()) ||
				((pairingType == 0) || (pairingType == 7)) && (UserManager.getCurrentUser() != null) &&
					UserManager.getCurrentUser().isPaired) {
				Logger.error(TAG, "User is already paired, ignore reminder.");
				return;
			}

			if (AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false) &&
				(UserManager.getCurrentUser() != null) &&
				UserManager.getCurrentUser().isPaired) {
				Logger.error(TAG, "Manual override is enabled, ignore reminder.");
				return;
			}

			// try to find and connect with the vehicle over Bluetooth
			BluetoothReceiver.getInstance().findAndConnectWithVehicle(BaseApplication.getAppContext(), true);

			if (!AppSettings.getInstance().getBoolean("mobile.pairing.audio.reminder", false)) {
				Logger.error(TAG, "Reminder pref is disabled, ignore reminder.");
				return;
			}

			// A chain that ended on its own leaves the future set, so stopReminder must clear it
			// before a new start can schedule.
			if (reminderFuture != null) {
				Logger.error(TAG, "We are already running the reminder don't schedule one more.");
				return;
			}

			if (reminderTask == null) {
				reminderTask = () -> triggerReminder();
			}

			if (scheduler == null) {
				scheduler = Executors.newSingleThreadScheduledExecutor();
			}

			// With zero delay the first reminder runs at once on the scheduler thread; later runs
			// come from triggerReminder's reschedule.
			reminderFuture = scheduler.schedule(reminderTask, 0, TimeUnit.SECONDS);
			Logger.error(TAG, "Reminder setup for next 3 minute");
		}
	}

	/**
	 * Stops all active transitions, stops all reminders and notifications
	 */
	public void stopAll() {
		synchronized (LOCK) {
			Logger.error(TAG, "stop called.");
			if (transitionIntent != null) {
				Task<Void> task =
					ActivityRecognition.getClient(BaseApplication.getAppContext()).removeActivityTransitionUpdates(transitionIntent);
				task.addOnSuccessListener(this::onUnregisterSuccess);
				task.addOnFailureListener(PairingReminderAlarmManager::onUnregisterFailure);
			}

			// Cancelling the reminder also removes the persisted count, so the next chain starts
			// from 0.
			stopReminder();
			StringUtils2.cancelNotification(BaseApplication.getAppContext(), 1012);

			if (toneGenerator != null) {
				toneGenerator.release();
				toneGenerator = null;
			}

			if (scheduler != null) {
				scheduler.shutdownNow();
			}
			scheduler = null;
			// Dropping the singleton makes the next getInstance return a fresh object with no
			// scheduler, intent or registration.
			instance = null;
			registered = false;
		}
	}

	/**
	 * Cancels the scheduled reminder and resets the reminder count.
	 */
	void stopReminder() {
		synchronized (LOCK) {
			Logger.error(TAG, "stopReminder is called.");
			AppPreferences.getInstance().remove("PAIRING_BT_REMINDER_COUNT");

			if (reminderFuture != null && !reminderFuture.isDone() && !reminderFuture.isCancelled()) {
				// Passing true interrupts the task if it is running now. The future is nulled
				// either way, so triggerReminder stops rescheduling and startReminder may begin a
				// new chain.
				reminderFuture.cancel(true);
				reminderFuture = null;
			} else {
				reminderFuture = null;
			}
		}
	}
}
