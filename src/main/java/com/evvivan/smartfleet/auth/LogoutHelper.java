/*
 * Tears down a user session in two phases. logout stops chat, Bluetooth, timecard, alarms,
 * tracking and polling and clears navigation, then hands off to runLogoutTask, either directly or
 * from a progress-dialog callback. runLogoutTask runs a LogoutTask on a one-shot background
 * executor, and that task leads through AuthRequestRunnable and LogoutAuthHandler back to
 * forceLogout. forceLogout removes session preferences and stops the service and request queues.
 * It then either shows the login screen with an error in the foreground or posts a notification
 * that reopens BaseActivity. The static loggingOut flag is raised at the start of logout and
 * lowered on its invalid-session exit and in forceLogout.
 */
package com.evvivan.smartfleet.auth;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import androidx.core.app.NotificationCompat;
import androidx.fragment.app.Fragment;

import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;

import torravik.TorraVikManager;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.ui.UIProtocol;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.communication.commTasks.pair.DevicePairCommTask;
import com.evvivan.smartfleet.communication.volleyTasks.AllStateVolleyRequests;
import com.evvivan.smartfleet.dbobjects.SessionInfo;
import com.evvivan.smartfleet.pairingReminder.PairingReminderAlarmManager;
import com.evvivan.smartfleet.receivers.BluetoothDataReceiver;
import com.evvivan.smartfleet.ui.fragments.auth.LoginFragment;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.TimecardUtils;
import com.evvivan.smartfleet.utility.handlers.ORAlarmReceiver;
import com.evvivan.smartfleet.utility.handlers.ObdPollingScheduler;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Helper class for performing logout and forced logout operations.
 */
class LogoutHelper {

	/**
	 * Shared across both phases: set true when logout starts, and reset to false when the session
	 * is already invalid or when forceLogout runs, so it stays true while the background
	 * LogoutTask and the auth request are pending.
	 */
	static boolean loggingOut = false;

	// Bluetooth Disconnection
	private static void disconnectBluetooth(boolean paired) {
		// Nothing happens unless the Bluetooth manager reports that its setup is done.
		if (BluetoothManager.getInstance(BaseApplication.getAppContext()).isSetupDone()) {
			BTDevice connectedDevice = BluetoothManager.getInstance(BaseApplication.getAppContext()).getConnectedDevice();
			// A DevicePairCommTask for the connected device is queued only when vehicle pairing is
			// enabled, the caller passed paired, the pairing type is 1 and the stored
			// VEHICLE_PAIRING_STATUS is 1; in any other case the device is only disconnected.
			if (AppUtils.isVehiclePairingEnabled() && connectedDevice != null && paired && AppUtils.getPairingType() == 1
					&& AppPreferences.getInstance().getInt("VEHICLE_PAIRING_STATUS", 0) == 1) {
				CommunicationService.getInstance().enqueue(new DevicePairCommTask(connectedDevice.getDisplayName(), true, null));
			}

			if (connectedDevice != null) {
				BluetoothManager.getInstance(BaseApplication.getAppContext()).disconnect(connectedDevice);
				// The device name is saved against the current user's id, which is dereferenced
				// here, so getCurrentUser must return a user.
				PairingHandler.savePairedDevice(UserManager.getCurrentUser().userId, connectedDevice.getDisplayName());
			}
		}
	}

	/**
	 * paired gates the pair request and becomes LogoutTask.sendToServer, which decides whether
	 * queued data is flushed; loginFlag becomes navigateToLogin and, when false with an active
	 * shift, records a forced-logout timecard event.
	 */
	static void logout(final String title, final String message, final boolean paired, final boolean loginFlag, final int action, final boolean skipNavigation) {

		loggingOut = true;

		// These steps run before the session check, so they happen even when the session is
		// already invalid.
		SessionInfo.pauseForeground();
		SessionInfo.endSession();
		StringUtils2.clearNotifications(BaseApplication.getAppContext());
		UserManager.clearCustomerLogoUpdateTime();

		// The one-time clear-password request is consumed here: the stored password is set to null
		// and the flag is reset, so a later logout keeps the password unless the flag is set
		// again.
		if (AppPreferences.getInstance().getBoolean("APP_LOGIN_CLEAR_PASSWORD_ON_LOGOUT", false)) {
			UserManager.setUserPassword(null);
			AppPreferences.getInstance().putBoolean("APP_LOGIN_CLEAR_PASSWORD_ON_LOGOUT", false);
		}

		// In case of invalid session
		if (!UserManager.hasValidSession()) {
			// With no valid session nothing is torn down or flushed, so loggingOut is lowered at
			// once and neither runLogoutTask nor forceLogout is reached from this branch.
			loggingOut = false;

			// loginFlag alone clears the session data and opens the login screen here, even when
			// skipNavigation is set.
			if (loginFlag) {
				UserManager.clearSessionData(false);
				AppNavigator.getInstance().navigateTo(LoginFragment.class);
			}
			if (skipNavigation) {
				return;
			}
			// Clear all activities if app is not foreground.
			Activity curActivity = AppNavigator.getInstance().getActivity();
			// Foreground with a live activity: only action 10 does anything, clearing the back
			// stack and, for a non-empty message, showing it under the caller's title or the
			// login_multiple_title default.
			if ((curActivity != null) && (AppStateListener.isStarted())) {
				if (action == 10) {
					AppNavigator.getInstance().clearBackStack();
					if (!StringUtils2.isNullOrEmpty(message)) {
						String errorTitle = BaseApplication.getAppContext().getString(R.string.login_multiple_title);
						if (!AppUtils.isBlankString(title)) {
							errorTitle = title;
						}
						AppNavigator.getInstance().showMessage(errorTitle, message);
					}
				}
			} else {
				// Otherwise the task is removed and, only for action 10, a notification is posted
				// whose tap reopens BaseActivity with the action, title and message as extras.
				if (curActivity != null) {
					curActivity.finishAndRemoveTask();
				}

				if (action == 10) {
					Context context = BaseApplication.getAppContext();
					Intent brIntent = new Intent(context, BaseActivity.class);
					// The action code doubles as the intent action string, so 10 becomes "10".
					brIntent.setAction("" + action);
					brIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					brIntent.putExtra("ACTION", action);
					brIntent.putExtra("NOTIFICATION_TITLE", title);
					brIntent.putExtra("NOTIFICATION_MESSAGE", message);
					NotificationCompat.Builder builder = AppUtils.buildNotification(title, message, true, true);

					// From Android 12 (S) on, a PendingIntent must declare its mutability, so
					// FLAG_MUTABLE is added there; FLAG_ONE_SHOT lets the intent fire only once.
					int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT;
					ActivityOptions options = ActivityOptions.makeBasic();
					// From Android 14 on, the creator of a PendingIntent must opt in to background
					// activity starts, hence the allowed mode on the options bundle.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
						options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
					}
					builder.setContentIntent(PendingIntent.getActivity(context, 0, brIntent, flags, options.toBundle()));

					Notification notification = builder.build();
					// Sound is added on top of whatever defaults the builder already set.
					notification.defaults |= Notification.DEFAULT_SOUND;

					// All three notification sites in this class pass the same id, 2.
					StringUtils2.showNotification(context, 2, notification);
				}
			}
			return;
		}

		// hasValidSession is always true at this point because the invalid case returned above, so
		// messaging being enabled and the EULA being accepted decide whether chat is disconnected.
		if (AppSettings.getInstance().getBoolean("MESSAGING_MOBILE", false)
				&& UserManager.hasValidSession() && UserManager.hasEulaAccepted()) {
			SendbirdManager.getInstance().disconnect();
		}

		disconnectBluetooth(paired);

		// If not login flag then record logging out with the forced logging out flag
		if (!loginFlag && TimecardUtils.isShiftActive()) {
			// An active shift is closed with a forced-logout timecard event only when loginFlag is
			// false.
			TimecardUtils.recordTimecardEvents(false, BaseApplication.getAppContext().getString(R.string.timecard_forced_logout));
		}

		// getInstance is called only after isInitialized reports true.
		if (PairingReminderAlarmManager.isInitialized()) {
			PairingReminderAlarmManager.getInstance().stopAll();
		}
		// Stop Add-On handling
		AddOnCommunicator.sendDdCleanup();

		// Clear tracking data
		TorraVikManager.getInstance().cleanup();
		ObdPollingScheduler.stopPolling();
		BluetoothDataReceiver.getInstance().closeSocket();

		AppPreferences.getInstance().remove("APP_CHAT_NON_PEER_DRIVERS_ID_SET");

		ORAlarmReceiver.getInstance().cancelAlarm();
		AppUtils.logMophoState(false);

		// With no top activity, or when navigation is skipped, the background logout task starts
		// at once without touching the back stack.
		if ((AppNavigator.getInstance().getTopActivity() == null) || (skipNavigation)) {
			runLogoutTask(title, message, paired, loginFlag, action, skipNavigation);
		} else { // else if there is top activity, remove all back stack.
			AppNavigator.getInstance().clearBackStack();
			AppNavigator.getInstance().clearStack();

			// In the background no dialog is shown, so the task starts right after the stacks are
			// cleared.
			if (!AppStateListener.isStarted()) {
				runLogoutTask(title, message, paired, loginFlag, action, skipNavigation);
			} else { // When app is Foreground.
				// Clear any existing activities of the app other than active Activity;
				for (Activity activity : (ArrayList<Activity>) AppStateListener.getInstance().getActivities()) {
					if (!(activity instanceof BaseActivity)) {
						activity.finish();
					}
				}

				// The top activity is checked again after the other activities were finished.
				if (AppNavigator.getInstance().getTopActivity() != null) {
					// Remove back stack of current activity.
					AppNavigator.getInstance().clearBackStack();

					Fragment f = AppNavigator.getInstance().getCurrentFragment();
					// With a resumed fragment, the logout task is started from the callback passed
					// to showProgressDialog instead of directly.
					if ((f != null) && f.isResumed()) {
						String finalTitle = title;
						AppNavigator.getInstance().showProgressDialog(R.string.logout_progress_msg, dialog -> runLogoutTask(finalTitle, message, paired, loginFlag, action, skipNavigation));
					} else {
						runLogoutTask(title, message, paired, loginFlag, action, skipNavigation);
					}
				} else {
					runLogoutTask(title, message, paired, loginFlag, action, skipNavigation);
				}
			}
		}
	}

	/**
	 * Second phase, reached from LogoutAuthHandler: session keys, Bluetooth, service, queues and
	 * pairing are cleared on every call, and only when skipNavigation is false is the UI reset or
	 * a notification posted.
	 */
	static void forceLogout(final String title, final String message, final boolean paired, final boolean loginFlag, final int action, final boolean skipNavigation) {
		// The token, confirmation, push-status and SSO keys are removed before anything else.
		clearSessionKeys();

		// Ends the logging-out state that logout began.
		loggingOut = false;

		// Clear Bluetooth for pre-12 builds or if permissions are granted
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || PermissionUtils.hasPermissions(android.Manifest.permission.BLUETOOTH_SCAN,
				android.Manifest.permission.BLUETOOTH_CONNECT)) {
			// Cleanup runs on Android 11 and below, where the BLUETOOTH_SCAN and BLUETOOTH_CONNECT
			// runtime permissions do not exist, and on newer versions only when both permissions
			// are granted.
			BluetoothManager.getInstance(BaseApplication.getAppContext()).cleanup();
		}
		// Both removals are keyed by the stored userName, which is passed as null if none was
		// saved.
		AppUtils.removePref(ApiEndpoint.SENDBIRD_CHAT_CONTACTS, AppPreferences.getInstance().getString("userName", null));
		AppUtils.removePref(ApiEndpoint.FORMS, AppPreferences.getInstance().getString("userName", null));

		// Stop service.
		EvvivanService service = EvvivanService.instance;
		// The static instance may be null, so it is checked before stopping.
		if (service != null) {
			service.stopPersistable();
		}

		// Clear Session.
		if (loginFlag) {
			// Runs only with loginFlag, matching the invalid-session branch of logout.
			UserManager.clearSessionData(false);
		}

		AllStateVolleyRequests.stopServiceUpdates();
		AppUtils.releaseRequestQueue();
		// Pairing is cleared for the current user's id, which is dereferenced here, so
		// getCurrentUser must still return a user after clearSessionData.
		PairingHandler.clearPairing(UserManager.getCurrentUser().userId);

		// skipNavigation stops here, after all teardown, leaving the screens untouched.
		if (skipNavigation) {
			return;
		}

		// Foreground with a UIProtocol activity: the UI work waits in runWhenReady, which checks
		// the activity type again because it may have changed by then.
		if (AppStateListener.isForeground() &&
				(AppNavigator.getInstance().getActivity() instanceof UIProtocol)) {
			if (AppNavigator.getInstance().getActivity() != null) {
				AppNavigator.getInstance().runWhenReady(() -> {
					if (!(AppNavigator.getInstance().getActivity() instanceof UIProtocol)) {
						return;
					}

					// Dismiss any progress spinner.
					AppNavigator.getInstance().dismissDialog();

					// A resumed fragment lets the login screen be shown now with the message,
					// titled by the caller's title or the login_multiple_title default.
					Fragment f = AppNavigator.getInstance().getCurrentFragment();
					if ((f != null) && f.isResumed()) {
						String errorTitle = BaseApplication.getAppContext().getString(R.string.login_multiple_title);
						if (!AppUtils.isBlankString(title)) {
							errorTitle = title;
						}
						showLoginError(errorTitle, message);
					} else {
						// Clear all activities if app is not foreground.
						Activity curActivity = AppNavigator.getInstance().getActivity();
						// If the activity is gone or the app stopped while waiting, the activity
						// is finished and, for any action other than -1, the reopen notification
						// is posted.
						if ((curActivity == null) || (!AppStateListener.isStarted())) {
							if (curActivity != null) {
								curActivity.finish();
							}
							if (action != -1) {
								Context context = BaseApplication.getAppContext();
								Intent brIntent = new Intent(context, BaseActivity.class);
								brIntent.setAction("" + action);
								brIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
								brIntent.putExtra("ACTION", action);
								brIntent.putExtra("NOTIFICATION_TITLE", title);
								brIntent.putExtra("NOTIFICATION_MESSAGE", message);
								NotificationCompat.Builder builder = AppUtils.buildNotification(title, message, true, true);

								int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT;
								ActivityOptions options = ActivityOptions.makeBasic();
								if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
									options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
								}
								builder.setContentIntent(PendingIntent.getActivity(context, 0, brIntent, flags, options.toBundle()));

								Notification notification = builder.build();
								notification.defaults |= Notification.DEFAULT_SOUND;

								StringUtils2.showNotification(context, 2,
										notification);
							}
						} else {
							// Started but without a resumed fragment: the login error is still
							// shown.
							String errorTitle = BaseApplication.getAppContext().getString(R.string.login_multiple_title);
							if (!AppUtils.isBlankString(title)) {
								errorTitle = title;
							}
							showLoginError(errorTitle, message);
						}
					}

				});
			}
		} else {
			// Clear all activities if app is not foreground.
			if (AppNavigator.getInstance().getTopActivity() != null) {
				// In the background the top activity's task is removed and, for any action other
				// than -1, a notification lets the user reopen BaseActivity.
				AppNavigator.getInstance().getTopActivity().finishAndRemoveTask();
			}

			if (action != -1) {
				Context context = BaseApplication.getAppContext();
				Intent brIntent = new Intent(context, BaseActivity.class);
				brIntent.setAction("" + action);
				brIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				brIntent.putExtra("ACTION", action);
				brIntent.putExtra("NOTIFICATION_TITLE", title);
				brIntent.putExtra("NOTIFICATION_MESSAGE", message);
				NotificationCompat.Builder builder = AppUtils.buildNotification(title, message, true, true);

				int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_ONE_SHOT;
				ActivityOptions options = ActivityOptions.makeBasic();
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
					options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
				}
				builder.setContentIntent(PendingIntent.getActivity(context, 0, brIntent, flags, options.toBundle()));

				Notification notification = builder.build();
				notification.defaults |= Notification.DEFAULT_SOUND;

				StringUtils2.showNotification(context, 2, notification);
			}
		}
	}

	/**
	 * Runs a LogoutTask on a fresh single-thread executor with a main-looper Handler, so the waits
	 * in LogoutTask stay off the UI thread and its final step is posted back to the main thread;
	 * shutdown lets the thread end once the task completes.
	 */
	private static void runLogoutTask(final String title, final String message, final boolean paired,
									  final boolean loginFlag, final int action, final boolean skipNavigation) {
		ExecutorService executor = Executors.newSingleThreadExecutor();
		Handler handler = new Handler(Looper.getMainLooper());

		executor.execute(new LogoutTask(paired, handler, title, message, loginFlag, action,
				skipNavigation));
		executor.shutdown();
	}

	// Remove keys related to the user session
	private static void clearSessionKeys() {
		AppPreferences.getInstance().remove("userToken");
		AppPreferences.getInstance().remove("APP_IS_USER_CONFIRMED");
		AppPreferences.getInstance().remove("pushNotificationIdStatus");
		AppPreferences.getInstance().remove("APP_INTENT_SSO_LOGIN_KEY");
	}

	/**
	 * Runs through runWhenReady: on a UIProtocol activity it shows a fresh LoginFragment with the
	 * back stack cleared and the header hidden, attaching title and message only when the message
	 * is not blank; otherwise it removes the top activity's task if there is one.
	 */
	private static void showLoginError(String title, String message) {
		AppNavigator.getInstance().runWhenReady(() -> {
			if (AppNavigator.getInstance().getActivity() instanceof UIProtocol) {
				AppNavigator.getInstance().clearBackStack();
				AppNavigator.getInstance().hideHeader();
				LoginFragment f = new LoginFragment();
				if (!AppUtils.isBlankString(message)) {
					Bundle bnd = new Bundle();
					bnd.putString("KEY_LOGIN_ERROR_TITLE", title);
					bnd.putString("KEY_LOGIN_ERROR_MESSAGE", message);
					f.setArguments(bnd);
				}

				AppNavigator.getInstance().dismissDialog();
				AppNavigator.getInstance().showFragment(f, false);
			} else if (AppNavigator.getInstance().getTopActivity() != null) {
				AppNavigator.getInstance().getTopActivity().finishAndRemoveTask();
			}
		});
	}
}
