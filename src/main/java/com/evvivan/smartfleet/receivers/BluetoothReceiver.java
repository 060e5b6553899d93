/*
 * A singleton broadcast receiver that decides when the app should scan for a vehicle over
 * Bluetooth, connect to it, report pairing changes and notify the driver.
 * findAndConnectWithVehicle runs a chain of early-return checks covering the user, the service,
 * pairing settings, permissions, location and scanner state. It then registers the receiver and
 * either enables Bluetooth or starts a scan. onReceive handles the add-on's broadcasts: a finished
 * scan leads to a connect, while connects, disconnects and errors update preferences, queue
 * pairing tasks, post notification 1005, or loop back into scanning. The shared fields registered,
 * connecting, errorCount and locationListener are written both under the static lock and, in
 * onReceive, without it.
 */
package com.evvivan.smartfleet.receivers;

import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.view.View;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.HooManager;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.pair.DevicePairCommTask;
import com.evvivan.smartfleet.dbobjects.SessionInfo;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.pair.OccupantRecognitionFragment;
import com.evvivan.smartfleet.ui.fragments.pair.PairingDashboard;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.BluetoothUtils;
import com.evvivan.smartfleet.utility.DeviceVendor;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import app.telematics2.ConnectionState;

/**
 * Receives the Bluetooth add-on broadcasts and drives the vehicle scan and connection.
 */
public class BluetoothReceiver extends BroadcastReceiver
{
	/**
	 * Tag passed to every FileLogger call in this class.
	 */
	private static final String TAG = "BluetoothReceiver";

	/**
	 * Static monitor held by cleanup, setupReceiver and findAndConnectWithVehicle; onReceive and
	 * disableBluetoothOrScan never take it. Java monitors are reentrant, so setupReceiver can call
	 * findAndConnectWithVehicle while already holding it, and the reverse also works.
	 */
	private static final Object lock = new Object();
	private static BluetoothReceiver instance = null;
	/**
	 * True from a registerReceiver call in setupReceiver until cleanup; while it is false,
	 * onReceive drops every broadcast after its user checks.
	 */
	private boolean registered = false;

	/**
	 * Set just before connect() after a finished scan, so a second SCAN_FINISHED arriving during
	 * that connect is ignored; cleared on scan start, connect, disconnect, error and whenever the
	 * feature is off.
	 */
	private boolean connecting = false;
	/**
	 * Counts -6 and -9 connection errors seen while the pairing dashboard is hidden. First error:
	 * 0→1, no notice; second: 1→2, which is above 1, so the notice shows and the count resets to
	 * 0.
	 */
	private int errorCount = 0;

	/**
	 * One-shot GPS listener, non-null only while waiting for location to come on; it reruns
	 * findAndConnectWithVehicle on the first fix.
	 */
	private GpsListener locationListener = null;

	/** Protect new instance creation */
	private BluetoothReceiver()
	{
	}

	/** Single instance init. */
	public static synchronized BluetoothReceiver getInstance()
	{
		// Lazily created; the static synchronized method locks on the class object, not on lock.
		if (instance == null)
		{
			instance = new BluetoothReceiver();
		}

		return instance;
	}

	/**
	 * Runs after each counted connection error. Bluetooth stays on and a scan starts when an A2DP,
	 * headset or health profile is connected, or on API 33 and above. Otherwise Bluetooth is
	 * turned off, with a scan only if that fails. Every exception path also falls back to a scan
	 * with foregroundCheck true.
	 */
	private void disableBluetoothOrScan()
	{
		try
		{
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			// A null adapter means no Bluetooth hardware, which counts as not connected; any one
			// of the three profiles in STATE_CONNECTED is enough.
			final boolean isBTAdapterConnected = adapter != null && adapter.isEnabled() &&
					(adapter.getProfileConnectionState(BluetoothProfile.A2DP) == BluetoothProfile.STATE_CONNECTED ||
							adapter.getProfileConnectionState(BluetoothProfile.HEADSET) == BluetoothProfile.STATE_CONNECTED ||
							adapter.getProfileConnectionState(BluetoothProfile.HEALTH) == BluetoothProfile.STATE_CONNECTED);

			// From Android 13 on a scan is always started instead of disabling Bluetooth.
			if (isBTAdapterConnected || Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
			{
				FileLogger.debug(TAG, "BT device is connected ignoring the BT disable. Starting background scan.");
				findAndConnectWithVehicle(BaseApplication.getAppContext(), true);
			}
			else
			{
				FileLogger.debug(TAG, "No device is connected. Turning of BT.");
				try
				{
					// disable BT. If disabling BT returns false then start scanning.
					boolean result = BluetoothManager.getInstance(BaseApplication.getAppContext()).disableBluetooth();

					// A false return means Bluetooth is still on, so searching continues instead.
					if (!result)
					{
						findAndConnectWithVehicle(BaseApplication.getAppContext(), true);
					}
				}
				catch (Exception e)
				{
					FileLogger.error(TAG, "Error disabling BT.", e);
					findAndConnectWithVehicle(BaseApplication.getAppContext(), true);
				}
			}
		}
		catch (Exception e)
		{
			FileLogger.error(TAG, "Exception while checking for connected device.", e);
			findAndConnectWithVehicle(BaseApplication.getAppContext(), true);
		}
	}

	/**
	 * Posts the driver notification under fixed id 1005, so each call replaces the previous one
	 * and the connect handler can cancel it by that id. Tapping it opens BaseActivity as the
	 * launcher entry.
	 */
	public static void showDriverNotification(String message)
	{
		Intent notificationIntent = new Intent(BaseApplication.getAppContext(), BaseActivity.class);
		notificationIntent.setAction(Intent.ACTION_MAIN);
		notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);

		// From API 31 (S) a PendingIntent must declare its mutability, so FLAG_MUTABLE is added
		// there.
		int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ?
				PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
		ActivityOptions activityOptions = ActivityOptions.makeBasic();
		// From API 34 the sender must opt in for the PendingIntent to start an activity from the
		// background; the options bundle carries that opt-in.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
		{
			activityOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
		}
		PendingIntent intent = PendingIntent.getActivity(BaseApplication.getAppContext(), 0, notificationIntent, flag, activityOptions.toBundle());

		// On API 26 and above the notification appears only if a channel with this id has been
		// created.
		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(BaseApplication.getAppContext(), "AFM_PERSISTABLE_CHANNEL");
		mBuilder.setSmallIcon(R.drawable.ic_notification);
		mBuilder.setAutoCancel(true);

		mBuilder.setContentIntent(intent);
		mBuilder.setColor(Color.parseColor("#4A5767"));
		mBuilder.setContentText(message);
		mBuilder.setContentTitle(BaseApplication.getAppContext().getString(R.string.driver_id_notify_title));

		NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
		style.setBigContentTitle(BaseApplication.getAppContext().getString(R.string.driver_id_notify_title));
		style.bigText(message);
		mBuilder.setStyle(style);

		// Green light 500 ms on and 3000 ms off; the vibrate pattern is 0 ms delay then a 100 ms
		// buzz.
		mBuilder.setLights(Color.GREEN, 500, 3000);
		mBuilder.setVibrate(new long[]{0, 100});
		mBuilder.setContentIntent(intent);
		Notification notification = mBuilder.build();

		// Default sound is OR-ed into the built notification rather than set on the builder.
		notification.defaults |= Notification.DEFAULT_SOUND;

		StringUtils2.showNotification(BaseApplication.getAppContext(), 1005, notification);
	}

	/**
	 * Reverses setupReceiver. Any unregister exception is swallowed, so registered is still
	 * cleared. A call while unregistered only logs.
	 */
	public void cleanup()
	{
		synchronized (lock)
		{
			FileLogger.error(TAG, "Cleanup called.");

			if (registered)
			{
				try
				{
					BaseApplication.getAppContext().unregisterReceiver(this);
				}
				catch (Exception e)
				{
					// Ignored.
				}

				// Removed here too, so a late GPS fix cannot restart scanning after cleanup.
				if (locationListener != null)
				{
					GpsRequestHelper.getInstance().removeListener(locationListener);
					locationListener = null;
				}

				registered = false;
				FileLogger.debug(TAG, "cleanup Done");
			}
			else
			{
				FileLogger.error(TAG, "Cleanup ignored due to receiver not registered.");
			}
		}
	}

	/**
	 * Call this function to check if we have a paired device.
	 */
	public void findAndConnectWithVehicle(final Context context, boolean foregroundCheck)
	{
		// Each failed check logs and returns without scanning. Their order matters: the service is
		// started or made persistable before the pairing checks, and the receiver is registered
		// before Bluetooth is enabled so the resulting state broadcast is delivered. Any exception
		// is logged and swallowed.
		synchronized (lock)
		{
			try
			{
				if (context == null)
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Context instance passed is null.");
					return;
				}

				if (!UserManager.isLoggedIn() || !UserManager.isAccountVerified() || !UserManager.isDeviceRegistered() || !UserManager.isSetupComplete())
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : user is not validated yet.");
					return;
				}

				if (UserManager.getUserType() != UserType.DRIVER)
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : logged in user is not driver.");
					return;
				}

				// With no running service this call only starts it and returns; nothing else is
				// done on this pass.
				if (EvvivanService.instance == null)
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Evvivan service is not running. Lets start it and return.");
					Intent airintent = new Intent(BaseApplication.getAppContext(), EvvivanService.class);
					BaseApplication.getAppContext().startService(airintent);
					return;
				}
				else if (!EvvivanService.instance.isPersistableRunning())
				{
					EvvivanService.instance.startPersistable();
				}

				if (!AppUtils.isPairingEnabled())
				{
					// Pairing is disabled, return
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Pairing is disabled for the user. Returning.");
					return;
				}

				if (!BluetoothManager.getInstance(BaseApplication.getAppContext()).isSupported())
				{
					// The device is not supported
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Device doesn't support Occupant Recognition.");
					return;
				}

				// A true value for this preference blocks all automatic scanning and connecting.
				if (AppPreferences.getInstance().getBoolean("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE", false))
				{
					// Don't scan/connect while a manual vehicle selection override is active.
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Manual override is active.");
					return;
				}

				// Only types 1 and 3 continue; onReceive reports pair and unpair tasks for type 1
				// alone.
				if (AppUtils.getPairingType() != 1 &&
						AppUtils.getPairingType() != 3)
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Pairing type is non BT.");
					return;
				}

				// Execution continues after setupService; the later scan starts only if
				// isServiceSetup is true by then.
				if (!BluetoothManager.getInstance(context).isServiceSetup())
				{
					// BT data service is not setup, lets setup the service
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Bluetooth service is not setup. Lets setup");
					BluetoothUtils.setupService();
				}

				if (!PermissionUtils.checkPermissions(0, R.string.permission_gps_explain, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION))
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Location permission is not enabled.");
					return;
				}

				// While location is off, the listener is created once, reused on later calls and
				// registered again, then the call returns.
				if (!AppUtils.isLocationEnabled())
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Location is not enabled.");

					if (locationListener == null)
					{
						locationListener = new GpsListener()
						{
							@Override
							public void onLocation(Location location)
							{
								// Reruns the full check chain once a fix arrives.
								findAndConnectWithVehicle(context, true);
								GpsRequestHelper.getInstance().removeListener(locationListener);
								locationListener = null;
							}

							@Override
							public void onError(String errorMessage)
							{
								// Do nothing
							}
						};
					}

					GpsRequestHelper.getInstance().addListener(locationListener);
					return;
				}

				// Location is on now, so any pending listener is dropped before it can trigger a
				// second run.
				if (locationListener != null)
				{
					GpsRequestHelper.getInstance().removeListener(locationListener);
					locationListener = null;
				}

				// A passive scan blocks only when foregroundCheck is true; an active scan, a
				// connect in progress or a live connection always block.
				if (foregroundCheck && BluetoothManager.getInstance(context).getState() ==
						ConnectionState.PASSIVE_SCANNING)
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Passive Scan is already running returning it.");
					return;
				}

				if (BluetoothManager.getInstance(context).getState() == ConnectionState.SCANNING)
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Scan is already running returning it.");
					return;
				}

				if (BluetoothManager.getInstance(context).getState() == ConnectionState.CONNECTING ||
						BluetoothManager.getInstance(context).isConnected())
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Connection attempt is in progress. Returning..");
					FileLogger.debug(TAG, "findAndConnectWithVehicle : is Device Connected : " + BluetoothManager.getInstance(context).isConnected());
					FileLogger.debug(TAG, "findAndConnectWithVehicle : State : " + BluetoothManager.getInstance(BaseApplication.getAppContext()).getState().name());
					return;
				}
				else if (BluetoothManager.getInstance(context).isConnected())
				{
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Device is Already Connected Ignore.");
					return;
				}

				// When the occupant recognition screen is visible in the foreground, refreshing
				// that screen takes the place of scanning here.
				if (AppStateListener.isForeground() &&
						AppNavigator.getInstance().refreshIfVisible(OccupantRecognitionFragment.class))
				{
					FileLogger.debug(TAG, "OccupantRecognition Fragment is on-screen, lets refresh that.");
					return;
				}

				if (!registered)
				{
					// setupReceiver calls back into this method under the same lock, so the nested
					// call may already enable Bluetooth or start a scan before this call continues
					// below.
					setupReceiver();
				}

				if (!BluetoothManager.getInstance(context).isBluetoothEnabled())
				{
					// Bluetooth is disabled, lets enable Bluetooth.
					FileLogger.debug(TAG, "findAndConnectWithVehicle : Bluetooth is disabled enabling it.");

					// SDK above 30 means API 31 and up, where BLUETOOTH_CONNECT and BLUETOOTH_SCAN
					// are runtime permissions; the request is made against the current activity.
					if (Build.VERSION.SDK_INT > 30)
					{
						if (!PermissionUtils.checkAndRequestPermissions(
								AppNavigator.getInstance().getCurrentActivity(),
								0,
								R.string.permission_bluetooth_explain,
								R.string.permission_bluetooth_blocked,
								Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN))
						{
							FileLogger.error(TAG, "Bluetooth Permission is missing. Not enabling Bluetooth.");
							return;
						}
					}

					// No scan is started here; onReceive starts one when STATE_CHANGED reports
					// state 3.
					BluetoothUtils.enableBluetooth();
				}
				else
				{
					// If the service is still not set up, this call ends without scanning.
					if (BluetoothManager.getInstance(context).isServiceSetup())
					{
						// Bluetooth is already enabled and we are trying to connect to the device.
						BluetoothUtils.startScan(null, foregroundCheck);
					}
				}
			}
			catch (Exception e)
			{
				FileLogger.error(TAG, "Error while executing findAndConnectWithvehicle", e);
			}
		}
	}

	/**
	 * Registers for nine add-on actions as not exported, so other apps cannot deliver them. It
	 * then runs findAndConnectWithVehicle at once. connecting is reset so a flag left from before
	 * cleanup cannot block the first scan result.
	 */
	public void setupReceiver()
	{
		synchronized (lock)
		{
			FileLogger.error(TAG, "Setup receiver called.");

			if (!registered)
			{
				connecting = false;
				IntentFilter filters = new IntentFilter();

				filters.addAction("com.evvivan.btaddon.action.STATE_CHANGED");
				filters.addAction("com.evvivan.btaddon.action.SCAN_STARTED");
				filters.addAction("com.evvivan.btaddon.action.SCAN_FINISHED");
				filters.addAction("com.evvivan.btaddon.action.DEVICE_FOUND");
				filters.addAction("com.evvivan.btaddon.action.DEVICE_CONNECTED");
				filters.addAction("com.evvivan.btaddon.action.DEVICE_DISCONNECTED");

				filters.addAction("com.evvivan.btaddon.action.ERROR");
				filters.addAction("com.evvivan.btaddon.action.DATA_RECEIVED");

				filters.addAction("com.evvivan.btaddon.action.DEBUG");

				BaseApplication.getAppContext().registerReceiver(this, filters, Context.RECEIVER_NOT_EXPORTED);
				registered = true;
				findAndConnectWithVehicle(BaseApplication.getAppContext(), true);
				FileLogger.debug(TAG, "setupReceiver Done");
			}
			else
			{
				FileLogger.error(TAG, "Setup ignored as its already registered.");
			}
		}
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		try
		{
			// Missing intents and blank actions are ignored before any state is touched.
			if (intent == null || AppUtils.isBlankString(intent.getAction()))
			{
				return;
			}

			if (!UserManager.isLoggedIn() || !UserManager.isDeviceRegistered() || !UserManager.isAccountVerified() || !UserManager.isSetupComplete())
			{
				FileLogger.debug(TAG, "onReceive : user is not validated yet.");
				return;
			}

			if (!AppUtils.isOccupantRecognitionEnabled())
			{
				FileLogger.debug(TAG, "onReceive : OccupantRecognition is not enabled.");

				// Reset the connecting flag while the feature is disabled.
				connecting = false;
				return;
			}

			if (!registered)
			{
				FileLogger.debug(TAG, "onReceive : Receiver is not registered. Ignore.");
				return;
			}

			// While the permissions are missing, every broadcast leads to another
			// check-and-request on the current activity and is then dropped.
			if (Build.VERSION.SDK_INT > 30)
			{
				// Bluetooth permission is now required for API 31 and above.
				if (!PermissionUtils.checkAndRequestPermissions(
						AppNavigator.getInstance().getCurrentActivity(),
						0,
						R.string.permission_bluetooth_explain,
						R.string.permission_bluetooth_blocked,
						Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN))
				{
					FileLogger.debug(TAG, "Bluetooth permission is not granted.");
					return;
				}
			}

			if ("com.evvivan.btaddon.action.STATE_CHANGED".equals(intent.getAction()))
			{
				// A missing extra reads as 0 and is handled like Bluetooth off. Only 3 and 0 are
				// acted on; any other value is only logged.
				int state = intent.getIntExtra("com.evvivan.btaddon.extra.STATE", 0);
				FileLogger.debug(TAG, "onReceive State is : " + state);

				if (state == 3)
				{
					if (AppNavigator.getInstance().getCurrentMessageId() == AppNavigator.MESSAGE_BT_DISABLED)
					{
						AppNavigator.getInstance().hideMessage();
					}

					errorCount = 0;

					// The scan is skipped if one is already active or if the data service is not
					// set up.
					if (BluetoothManager.getInstance(context).getState() !=
							ConnectionState.SCANNING &&
							BluetoothManager.getInstance(context).isServiceSetup())
					{
						BluetoothUtils.startScan(null, true);
					}
				}
				else if (state == 0)
				{
					// Bluetooth went off, enable it and show the prompt.
					if (HooManager.getInstance().isWithinHooNow())
					{

						// Acts only while HooManager reports isWithinHooNow. It re-enables
						// Bluetooth and shows a message whose button enables it again. The
						// MESSAGE_BT_DISABLED tag lets the state 3 branch hide that message.
						BluetoothUtils.enableBluetooth();
						AppNavigator.getInstance().showMessage(R.string.bt_disabled_error, R.string.bt_enable_now, new View.OnClickListener()
						{
							@Override
							public void onClick(View view)
							{
								// enable Bluetooth again.
								BluetoothUtils.enableBluetooth();
							}
						}, AppNavigator.MESSAGE_BT_DISABLED);
					}
				}
			}
			else if ("com.evvivan.btaddon.action.SCAN_STARTED".equals(intent.getAction()))
			{
				// scan started.
				connecting = false;
			}
			else if ("com.evvivan.btaddon.action.DEVICE_FOUND".equals(intent.getAction()))
			{
				// Individual finds are only logged; the connect decision waits for the full list
				// in SCAN_FINISHED.
				BTDevice device = intent.getParcelableExtra("com.evvivan.btaddon.extra.DEVICE");
				FileLogger.debug(TAG, "onReceive Device found : " + device);
			}
			else if ("com.evvivan.btaddon.action.SCAN_FINISHED".equals(intent.getAction()))
			{
				if (connecting)
				{
					FileLogger.debug(TAG, "onReceive Scan finished, we are already connecting ignore this callback.");
					return;
				}

				// The list is filtered in place with iterator.remove, which avoids a
				// ConcurrentModificationException. It drops null entries and devices whose vendor
				// flag names a vendor missing from getSupportedVendors. Example: two found
				// devices, one from an unsupported vendor, leaves one device, which is then
				// connected.
				ArrayList<BTDevice> list = intent.getParcelableArrayListExtra("com.evvivan.btaddon.extra.DEVICE_LIST");
				FileLogger.debug(TAG, "onReceive Scan finished total device founded : " + (list == null ? 0 : list.size()));

				if (list != null)
				{
					List<DeviceVendor> availableVendors = BluetoothUtils.getSupportedVendors();
					Iterator<BTDevice> iterator = list.iterator();

					while (iterator.hasNext())
					{
						BTDevice device = iterator.next();

						if (device == null ||
								(device.isDanlaw() && !availableVendors.contains(DeviceVendor.DANLAW)) ||
								(device.isPriratia() && !availableVendors.contains(DeviceVendor.PRIRATIA)))
						{
							iterator.remove();
						}
					}
				}

				FileLogger.debug(TAG, "onReceive Scan finished total device founded after cleanup : " + (list == null ? 0 : list.size()));
				if (list != null && !list.isEmpty())
				{
					// With the single-vehicle setting on, two remaining devices mean no connect:
					// the scan is stopped and a fresh one started. With the setting off, the first
					// of the two is connected.
					if (AppSettings.getInstance().getBoolean("pair.when.only.single.vehicle", false) &&
							list.size() > 1)
					{
						// The config accepts only one connection and we found more than one device. Ignore connect.
						connecting = false;
						AppNavigator.getInstance().refreshIfVisible(HomeFragment.class);
						FileLogger.debug(TAG, "onReceive Found multiple devices ignoring connect.");
						BluetoothManager.getInstance(BaseApplication.getAppContext()).stopScan();

						// Scan is already completed. So, lets retrigger another scan to get list of devices available.
						if (BluetoothManager.getInstance(context).isServiceSetup())
						{
							BluetoothUtils.startScan(null, true);
						}
					}
					else
					{
						// If connecting or connected, then ignore.
						if (BluetoothManager.getInstance(context).getState() ==
								ConnectionState.CONNECTING ||
								BluetoothManager.getInstance(context).isConnected())
						{
							connecting = false;
							FileLogger.debug(TAG, "onReceive Either we are connected or connecting. Ignore new connect request.");
							return;
						}

						FileLogger.debug(TAG, "onReceive Found one devices going to connect.");
						// Connect with the first device found.
						BTDevice device = list.iterator().next();
						connecting = true;
						BluetoothManager.getInstance(context).connect(device);
					}
				}
				else
				{
					// An empty or missing list triggers a new scan; unlike the multi-device
					// branch, this one does not check isServiceSetup first.
					connecting = false;
					AppNavigator.getInstance().refreshIfVisible(HomeFragment.class);
					BluetoothUtils.startScan(null, true);
				}
			}
			else if ("com.evvivan.btaddon.action.DEVICE_CONNECTED".equals(intent.getAction()))
			{
				connecting = false;
				errorCount = 0;

				// Status 1 records a connection; the disconnect handler reports an unpair only
				// when it finds this value.
				AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 1);

				BTDevice btDevice = intent.getParcelableExtra("com.evvivan.btaddon.extra.DEVICE");
				FileLogger.debug(TAG, "onReceive. Device Connected : " + btDevice);

				if (AppUtils.getPairingType() == 1)
				{
					// Type 1 only: queues a pairing task with the device serial and false; the
					// disconnect path queues the same task with true.
					CommunicationService.getInstance().execute(new DevicePairCommTask(btDevice.getSerialNumber(), false, null));
				}

				// The notification is posted only when the pairing dashboard is not visible;
				// otherwise the dashboard refresh stands in for it and any old notification 1005
				// is removed.
				if (!AppNavigator.getInstance().refreshIfVisible(PairingDashboard.class))
				{
					String message = BaseApplication.getAppContext().getString(R.string.driver_id_notify_pair);
					showDriverNotification(message);
				}
				else
				{
					StringUtils2.cancelNotification(BaseApplication.getAppContext(), 1005);
				}

				AppNavigator.getInstance().refreshIfVisible(HomeFragment.class);
				BluetoothUtils.onDeviceConnected(btDevice);
				SessionInfo.incrementBtConnects();
			}
			else if ("com.evvivan.btaddon.action.DEVICE_DISCONNECTED".equals(intent.getAction()))
			{
				connecting = false;
				errorCount = 0;

				BTDevice btDevice = intent.getParcelableExtra("com.evvivan.btaddon.extra.DEVICE");
				// Defaults to false when the add-on omits the extra.
				boolean isUserRequest = intent.getBooleanExtra("com.evvivan.btaddon.extra.IS_USER_REQUEST", false);

				FileLogger.debug(TAG, "onReceive. Device Disconnected : " + btDevice + " UserRequest? " + isUserRequest);
				BluetoothUtils.onDeviceDisconnected(btDevice);

				if (AppPreferences.getInstance().getInt("VEHICLE_PAIRING_STATUS", 0) == 1)
				{
					// The status is cleared before reporting, so repeated disconnects after one
					// connect report and notify only once.
					AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);

					// A user-requested disconnect is not reported here.
					if (!isUserRequest && AppUtils.getPairingType() == 1)
					{
						CommunicationService.getInstance().execute(new DevicePairCommTask(btDevice.getSerialNumber(), true, null));
					}

					if (!AppNavigator.getInstance().refreshIfVisible(PairingDashboard.class))
					{
						String message = BaseApplication.getAppContext().getString(R.string.driver_id_notify_unpair);
						showDriverNotification(message);
					}
				}

				// Look for the next device to connect with.
				AppNavigator.getInstance().refreshIfVisible(HomeFragment.class);
				// The search restarts after every disconnect, whether or not an unpair was
				// reported.
				findAndConnectWithVehicle(BaseApplication.getAppContext(), true);
			}
			else if ("com.evvivan.btaddon.action.ERROR".equals(intent.getAction()))
			{
				SessionInfo.incrementBtErrors();
				connecting = false;
				int error = intent.getIntExtra("com.evvivan.btaddon.extra.ERROR", 0);
				FileLogger.debug(TAG, "onReceive. Error occured, code : " + error);

				// All four codes refresh the home screen and rescan. Only -6 and -9 while the
				// pairing dashboard is hidden are counted and followed by disableBluetoothOrScan.
				// For -11 or -8 nothing is counted.
				if (error == -6 ||
						error == -9 ||
						error == -11 ||
						error == -8)
				{
					FileLogger.error(TAG, "onReceive. Connection error occurred.");
					AppNavigator.getInstance().refreshIfVisible(HomeFragment.class);
					BluetoothUtils.startScan(null, true);

					if (!AppNavigator.getInstance().refreshIfVisible(PairingDashboard.class))
					{
						if (error != -11
								&& error != -8)
						{
							errorCount++;

							// Lets show the notification only when the error occurs more than 1 times.
							if (errorCount > 1)
							{
								errorCount = 0;
								String message = BaseApplication.getAppContext().getString(R.string.drive_id_notify_error);
								showDriverNotification(message);
							}

							// Runs on every counted error, after the rescan above has already been
							// requested.
							disableBluetoothOrScan();
						}
					}
				}
			}
			else if ("com.evvivan.btaddon.action.DEBUG".equals(intent.getAction()))
			{
				// Ignore user disconnect requests.
				if (intent.getBooleanExtra("com.evvivan.btaddon.extra.IS_USER_REQUEST", false))
				{
					return;
				}

				// Defaults to -1 when the add-on sends no reason.
				int errCode = intent.getIntExtra("com.evvivan.btaddon.extra.GATT_DISCONNECT_REASON", -1);

				BTDevice btDevice = intent.getParcelableExtra("com.evvivan.btaddon.extra.DEVICE");

				Bundle bundle = new Bundle();
				// A blank or missing serial leaves the SerialNum key out of the analytics bundle,
				// but the event is still logged.
				if (btDevice != null && !AppUtils.isBlankString(btDevice.getSerialNumber()))
				{
					bundle.putString("SerialNum", btDevice.getSerialNumber());
				}

				bundle.putInt("GATT_STATUS_CODE", errCode);
				AnalyticsUtils.getInstance().logEvent("BLE_DISCONNECT_ERROR", bundle);
			}
		}
		catch (Exception e)
		{
			// An exception while handling one broadcast is logged and swallowed, so the receiver
			// stays registered.
			FileLogger.error(TAG, "Error during intent processing.", e);
		}
	}
}
