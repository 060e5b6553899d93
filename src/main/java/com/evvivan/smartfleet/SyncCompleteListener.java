/*
 * Reacts to a finished sync, but only when the callback class is SyncCommTask or a subclass. It
 * compares the settings now in SettingsCache and the pairing type against values remembered from
 * the previous handled sync, and runs the side effect each change needs: Bluetooth setup or
 * teardown, add-on setup or cleanup, forms and tag fetches, messaging disconnect, place category
 * pruning, pairing reminders, a training notice, a logo refresh and trackee resets. One lazily
 * created instance holds the remembered values, seeded in the constructor and overwritten once the
 * handled sync is processed. A dialog also warns when the stored profile sync time is five minutes
 * or more from the device clock.
 */
package com.evvivan.smartfleet;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import app.AppDialog;
import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.ClassCallback;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.sendbird.utils.SendbirdManager;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.DriverTrainingCommTask;
import com.evvivan.smartfleet.communication.commTasks.MobileUsageCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.CustomCssLogoCommTask;
import com.evvivan.smartfleet.communication.commTasks.auth.SyncCommTask;
import com.evvivan.smartfleet.communication.commTasks.pair.CurrentPairingCommTask;
import com.evvivan.smartfleet.communication.commTasks.tag.TagManager;
import com.evvivan.smartfleet.communication.commTasks.trackee.TrackeeManager;
import com.evvivan.smartfleet.communication.commTasks.work.FormsListCommTask;
import com.evvivan.smartfleet.pairingReminder.PairingReminderAlarmManager;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.utility.ApiEndpoint;
import com.evvivan.smartfleet.utility.BluetoothUtils;
import com.evvivan.smartfleet.utility.SettingsCache;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.Utils;
import com.evvivan.smartfleet.utility.handlers.ORAlarmReceiver;

import java.util.ArrayList;
import java.util.List;

public class SyncCompleteListener implements ClassCallback
{
	/**
	 * The single shared instance, created on first use by getInstance so that the remembered
	 * values survive between syncs.
	 */
	private static SyncCompleteListener instance;
	/**
	 * Kept so that a new warning dialog is not built while the previous one is still showing.
	 */
	private AppDialog profileSyncDialog = null;

	// values from the last sync, used to detect changes
	private boolean distractedDrivingPro;
	/**
	 * Pairing types 1 and 3 are treated as one group below. Switching within the group resets the
	 * pairing status and disconnects the device, and leaving the group cleans up the
	 * BluetoothManager.
	 */
	private int lastPairingType;
	private boolean formsLite;
	private boolean landmarkFindItForward;
	private boolean driverCoaching;
	/**
	 * Holds the value of UserManager.getCountryId, or -1 when it has none; a change triggers a
	 * forced profile sync.
	 */
	private int lastUserId;
	private boolean assetsView;
	private boolean messagingMobile;
	private boolean showAdditionalTrackeeColumns;

	/**
	 * Seeds every remembered value from the current settings, so the first handled sync compares
	 * against the state at the moment this instance was created.
	 */
	private SyncCompleteListener()
	{
		distractedDrivingPro = SettingsCache.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false);
		lastPairingType = Utils.getPairingType();
		formsLite = SettingsCache.getInstance().getBoolean("FORMS_LITE", false);
		landmarkFindItForward = SettingsCache.getInstance().getBoolean("LANDMARK_FIND_IT_FORWARD", false);
		driverCoaching = SettingsCache.getInstance().getBoolean("DRIVER_COACHING", false);
		messagingMobile = SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false);
		lastUserId = UserManager.getCountryId(-1);
		assetsView = SettingsCache.getInstance().getBoolean("ASSETS_VIEW", false);
		showAdditionalTrackeeColumns = SettingsCache.getInstance().getBoolean("show.additional.trackee.columns", false);
	}

	/**
	 * Synchronized so that two threads calling at once for the first time still create only one
	 * instance.
	 */
	public static synchronized SyncCompleteListener getInstance()
	{
		if(instance == null)
		{
			instance = new SyncCompleteListener();
		}
		return instance;
	}

	@Override
	public void onClass(Class tClass)
	{
		// isAssignableFrom also accepts subclasses of SyncCommTask; callbacks for any other class
		// do nothing.
		if(SyncCommTask.class.isAssignableFrom(tClass))
		{
			if(Utils.isVehiclePairingEnabled() && (UserManager.getUserRole() == UserType.DRIVER))
			{
				// isSetupDone is read again after initBluetoothSdk, so checkSetup runs when setup
				// was already done or when the init just finished it, and is skipped otherwise.
				if(!BluetoothManager.getInstance(BaseApplication.getAppContext()).isSetupDone())
				{
					BluetoothUtils.initBluetoothSdk();
				}

				if(BluetoothManager.getInstance(BaseApplication.getAppContext()).isSetupDone())
				{
					BluetoothManager.getInstance(BaseApplication.getAppContext()).checkSetup(SettingsCache.getInstance().getBoolean("PASS_THROUGH", false));
				}

				// For example, last type 1 and new type 3 reset the status to 0 and disconnect the
				// connected device. Last type 0 and new type 1 only reset the status, and last 3
				// with new 3 changes nothing here.
				if(Utils.getPairingType() == 1 || Utils.getPairingType() == 3)
				{
					if(lastPairingType == 1 || lastPairingType == 3)
					{
						if(lastPairingType != Utils.getPairingType())
						{
							AppPreferences.getInstance().setInt("VEHICLE_PAIRING_STATUS", 0);
							if(BluetoothManager.getInstance(BaseApplication.getAppContext()).isSetupDone())
							{
								final BTDevice device = BluetoothManager.getInstance(BaseApplication.getAppContext()).getConnectedDevice();
								if(device != null)
								{
									BluetoothManager.getInstance(BaseApplication.getAppContext()).disconnect(device);
								}
							}
						}
					} else
					{
						AppPreferences.getInstance().setInt("VEHICLE_PAIRING_STATUS", 0);
					}
				} else
				{
					// For example, last type 3 and new type 0: the connected device is read before
					// cleanup so that it can still be reported as disconnected afterwards, and
					// CurrentPairingCommTask is then queued.
					if(lastPairingType == 1 || lastPairingType == 3)
					{
						final BTDevice device = BluetoothManager.getInstance(BaseApplication.getAppContext()).getConnectedDevice();
						// BLUETOOTH_SCAN and BLUETOOTH_CONNECT are runtime permissions only from
						// Android 12 (API 31), so on API 30 and below cleanup runs without
						// checking them.
						if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || PermissionUtils.hasPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
						{
							BluetoothManager.getInstance(BaseApplication.getAppContext()).cleanup();
						}
						if(device != null)
						{
							BluetoothUtils.onDeviceDisconnected(device);
						}

						final CurrentPairingCommTask task = new CurrentPairingCommTask();
						CommunicationService.getInstance().enqueue(task);
					}
				}

				// if pairing type changed, reset the manual vehicle selection set for the previous type
				if(lastPairingType != Utils.getPairingType())
				{
					ORAlarmReceiver.getInstance().cancelAlarm();
					AppPreferences.getInstance().remove("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE");
					AppPreferences.getInstance().remove("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE_END_TIME");
				}
			} else
			{
				// Not a driver, or vehicle pairing disabled: teardown and resets run on every
				// handled sync, not only when something has changed.
				if(BluetoothManager.getInstance(BaseApplication.getAppContext()).isSetupDone())
				{
					final BTDevice device = BluetoothManager.getInstance(BaseApplication.getAppContext()).getConnectedDevice();
					if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || PermissionUtils.hasPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT))
					{
						BluetoothManager.getInstance(BaseApplication.getAppContext()).cleanup();
					}
					if(device != null)
					{
						BluetoothUtils.onDeviceDisconnected(device);
					}
				}
				AppPreferences.getInstance().setInt("VEHICLE_PAIRING_STATUS", 0);
				ORAlarmReceiver.getInstance().cancelAlarm();
				AppPreferences.getInstance().remove("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE");
				AppPreferences.getInstance().remove("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE_END_TIME");
				AppPreferences.getInstance().setBoolean("APP_HOME_NOT_PAIR_SHOWN", false);
			}

			// Runs for every role, after either branch above has adjusted the pairing state.
			BluetoothReceiver.getInstance().findAndConnectWithVehicle(BaseApplication.getAppContext(), true);

			// Setup is sent on each sync while a driver has the setting on. Cleanup is sent only
			// if it was on at the previous sync, for example when the setting is turned off or the
			// role is no longer driver.
			if((UserManager.getUserRole() == UserType.DRIVER) && SettingsCache.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false))
			{
				AddOnCommunicator.sendDdSetup();
			} else if(distractedDrivingPro)
			{
				AddOnCommunicator.sendDdCleanup();
			}

			// refresh forms when forms lite was just enabled or the cached list is stale
			if(SettingsCache.getInstance().getBoolean("FORMS_LITE", false) && (!formsLite || Utils.isOlderThan(Utils.getLongPref(ApiEndpoint.FORMS, UserManager.getUserName("")), 1440)))
			{
				CommunicationService.getInstance().enqueue(new FormsListCommTask(UserManager.getUserName(null), null));
			}

			FileLogger.debug("BaseSyncListener", "onSyncComplete sendbird isUserOnboardingDone " + UserManager.isFirstSetupDone());
			// cleanup sendbird
			final boolean messagingMobileChanged = messagingMobile != SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false);
			if(UserManager.isFirstSetupDone() && messagingMobileChanged && !SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false))
			{
				FileLogger.debug("BaseSyncListener", "onSyncComplete sendbird cleanup");
				SendbirdManager.getInstance().disconnect();
			}

			// Runs only when the setting turns from on to off. The stored list is colon-separated
			// integers, for example "3:15:7", which becomes [3, 7]; remove(Integer.valueOf(15))
			// removes by value, not by index, and only the first match.
			if(landmarkFindItForward && !SettingsCache.getInstance().getBoolean("LANDMARK_FIND_IT_FORWARD", false))
			{
				String categories = AppPreferences.getInstance().getString("FIF_PLACE_CATEGORIES", null);
				if(!TextUtils.isEmpty(categories))
				{
					String[] str = categories.split(":");
					List<Integer> categoriesArr = new ArrayList<>();
					for(String s : str)
					{
						int type = Integer.parseInt(s);
						categoriesArr.add(type);
					}
					categoriesArr.remove(Integer.valueOf(15));
					Utils.savePlaceCategories(categoriesArr);
				}
			}

			// Log levels and their end time come from settings, defaulting to all levels and an
			// end date of -1.
			FileLogger.getInstance().setLevelsUntil(SettingsCache.getInstance().getInt("log.level", FileLogger.allLevels), SettingsCache.getInstance().getLong("log.end.date", -1));

			// When no sync time is stored the default 0 is used, so the difference is huge and the
			// warning condition holds.
			final long lastSyncTime = AppPreferences.getInstance().getLong("LAST_PROFILE_SYNC_TIME", 0);
			// last profile sync time is 5 minutes or more away from now, the device time may be wrong
			if(Math.abs(System.currentTimeMillis() - lastSyncTime) >= 300000L)
			{
				// A dialog is built only while the app is in the foreground and no earlier dialog
				// is still showing.
				if(AppStateListener.isForeground() && ((profileSyncDialog == null) || !profileSyncDialog.isShowing()))
				{
					final AppDialog.Builder builder = new AppDialog.Builder(AppNavigator.getInstance().getCurrentActivity());
					builder.setCancelable(false).setTitle(R.string.sync_time_issue_title).setMessage(R.string.sync_time_issue_msg);

					builder.setPositiveButton(R.string.sync_time_issue_btn, new DialogInterface.OnClickListener()
					{
						@Override
						public void onClick(final DialogInterface dialog, final int which)
						{
							// The dialog is closed before the system date settings screen is
							// opened from the current activity.
							dialog.cancel();
							AppNavigator.getInstance().getCurrentActivity().startActivity(new Intent(Settings.ACTION_DATE_SETTINGS));
						}
					});
					profileSyncDialog = builder.build();
				}
			}

			// Tags are fetched when any type needs a fetch or when not every type has been fetched
			// yet.
			if(UserManager.isFirstSetupDone() && SettingsCache.getInstance().getBoolean("TAGS_TAGS", false) && (TagManager.getInstance().needsFetchAny() || !TagManager.getInstance().allTypesFetched()))
			{
				TagManager.getInstance().fetchTags(null);
			}

			Utils.logMophoState(true);

			// For example, type 1 without a Bluetooth connection, or type 0 with the current user
			// not paired, registers reminder transitions. Every other case, type 3 included, stops
			// all reminders.
			if(UserManager.isFirstSetupDone() && (UserManager.getUserRole() == UserType.DRIVER) && Utils.isVehiclePairingEnabled())
			{
				boolean disabled = false;
				if(Utils.getPairingType() == 1 && !BluetoothManager.getInstance(BaseApplication.getAppContext()).isConnected())
				{
					disabled = true;
				} else if(Utils.getPairingType() == 0 && !UserManager.getCurrentUser().isPaired)
				{
					disabled = true;
				}

				if(disabled)
				{
					PairingReminderAlarmManager.getInstance().registerTransitions();
				} else
				{
					PairingReminderAlarmManager.getInstance().stopAll();
				}
			}

			final boolean newDriverCoaching = SettingsCache.getInstance().getBoolean("DRIVER_COACHING", false);

			// driverCoaching is updated here rather than at the end. The notice is sent only when
			// coaching turns on for a driver with setup done, a valid session and an accepted
			// EULA; turning it off only records the new value.
			if(driverCoaching != newDriverCoaching)
			{
				driverCoaching = newDriverCoaching;
				if((UserManager.getUserRole() == UserType.DRIVER) && driverCoaching && UserManager.isFirstSetupDone() && UserManager.hasValidSession() && UserManager.hasEulaAccepted())
				{
					CommunicationService.getInstance().enqueue(new DriverTrainingCommTask(null));

					String title = BaseApplication.getAppContext().getString(R.string.dt_dd_enabled_title);
					String message = BaseApplication.getAppContext().getString(R.string.dt_dd_enabled_msg);
					// When the app is ready, an in-app banner is shown. Otherwise a notification
					// is posted that opens BaseActivity with ACTION 1011 and the title and message
					// as extras.
					if(Utils.isAppReady())
					{
						Utils.showTrainingBanner(title, message);
					} else
					{
						Intent i = new Intent(BaseApplication.getAppContext(), BaseActivity.class);
						i.setAction(Intent.ACTION_MAIN);
						i.putExtra("ACTION", 1011);
						i.putExtra("NOTIFICATION_TITLE", title);
						i.putExtra("NOTIFICATION_MESSAGE", message);
						int intentFlag = PendingIntent.FLAG_UPDATE_CURRENT;
						// From Android 12 a PendingIntent must state whether it is mutable, so
						// FLAG_MUTABLE is added there.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
						{
							intentFlag |= PendingIntent.FLAG_MUTABLE;
						}
						ActivityOptions options = ActivityOptions.makeBasic();
						// From Android 14 the sender must opt in before the PendingIntent may
						// start an activity from the background.
						if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
						{
							options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
						}
						PendingIntent pendingIntent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, i, intentFlag, options.toBundle());

						// The notification id 1011 matches the ACTION extra put on the intent.
						Utils.postNotification(BaseApplication.getAppContext(), 1011, title, message, pendingIntent, true);
					}
				}
			}

			MobileUsageCommTask.checkSendDataToServer(1, true);

			if(UserManager.isFirstSetupDone())
			{
				AddOnCommunicator.checkAddOnState();
			}

			AddOnCommunicator.sendSyncData();

			//Download customer logo if not downloaded or needs to be updated
			if(AppPreferences.getInstance().getBoolean("APP_IS_FLEET_SUBSCRIBED", false))
			{
				String logo = UserManager.getCustomerLogo(null);

				long logoUpdateTime = UserManager.getCustomerLogoUpdateTime(-1);
				// 30L * 24 * 60 * 60 * 1000 is 2,592,000,000 ms, or 30 days; the long suffix
				// matters because that number exceeds the int maximum of about 2.147 billion. A
				// missing update time of -1 makes the difference huge, so the logo is refreshed.
				if(Utils.isBlankString(logo) || (System.currentTimeMillis() - logoUpdateTime) > 30L * 24 * 60 * 60 * 1000)
				{
					//Refresh the local css folder
					CommunicationService.getInstance().enqueue(new CustomCssLogoCommTask(null));
				}
			}

			// id changed since the last sync, force a fresh profile sync
			if(UserManager.isFirstSetupDone())
			{
				if(lastUserId != UserManager.getCountryId(-1))
				{
					// Removing the stored sync time and then requesting a sync makes the next
					// profile sync fetch fresh data.
					AppPreferences.getInstance().remove("LAST_PROFILE_SYNC_TIME");
					CommunicationService.getInstance().requestImmediateSync();
				}
			}

			// additional trackee columns just enabled, fetch trackee list fully to refresh all the data
			if((showAdditionalTrackeeColumns != SettingsCache.getInstance().getBoolean("show.additional.trackee.columns", false)) && SettingsCache.getInstance().getBoolean("show.additional.trackee.columns", false))
			{
				// Only an off-to-on change triggers the full reset. An on-to-off change of this
				// setting falls through to the assets check below, and if both settings change in
				// one sync only the full reset runs.
				TrackeeManager.getInstance().resetTrackeeForFullSync();
			} else if(assetsView != SettingsCache.getInstance().getBoolean("ASSETS_VIEW", false)) // asset view disabled or enabled
			{
				TrackeeManager.getInstance().resetTrackeeForSync();
			}

			// Called on every handled sync.
			TileManager.removeLandingTile();

			// store latest values
			messagingMobile = SettingsCache.getInstance().getBoolean("MESSAGING_MOBILE", false);
			distractedDrivingPro = SettingsCache.getInstance().getBoolean("DISTRACTED_DRIVING_PRO_DERIVED", false);
			lastPairingType = Utils.getPairingType();
			formsLite = SettingsCache.getInstance().getBoolean("FORMS_LITE", false);
			landmarkFindItForward = SettingsCache.getInstance().getBoolean("LANDMARK_FIND_IT_FORWARD", false);
			lastUserId = UserManager.getCountryId(-1);
			assetsView = SettingsCache.getInstance().getBoolean("ASSETS_VIEW", false);
			showAdditionalTrackeeColumns = SettingsCache.getInstance().getBoolean("show.additional.trackee.columns", false);
		}
	}
}
