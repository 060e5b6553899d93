/*
 * Connects the app to OBD Bluetooth devices through the BluetoothManager SDK and keeps app state
 * in step with the link. initBluetoothSdk builds a BtConfig from the vendor list read by
 * getSupportedVendors and runs the SDK setup. startDeviceScan scans only once permissions,
 * session, driver role, that setup and the connection state all allow it. onDevicePaired and
 * onDeviceDisconnected are counterparts: one pairs through PairingHandler, stores the serial,
 * requests OBD data and starts polling, and the other stops polling, closes the socket, clears the
 * serial and unpairs. requestBluetoothEnable asks the user to switch Bluetooth on, and its
 * notification carries the action that isEnableBluetoothRequest recognises.
 */
package com.evvivan.smartfleet.utility;

import android.Manifest;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import app.AppNavigator;
import app.AppStateListener;
import app.BaseApplication;
import app.telematics2.BTEventId;
import app.telematics2.ConnectionState;
import app.telematics2.ObdPid;
import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.NotificationUtils;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.mopho.MophoFacade;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.alerts.AlertConfigFetchCommTask;
import com.evvivan.smartfleet.pairingReminder.PairingReminderAlarmManager;
import com.evvivan.smartfleet.receivers.BLEBackgroundReceiver;
import com.evvivan.smartfleet.receivers.BluetoothDataReceiver;
import com.evvivan.smartfleet.utility.handlers.ObdPollingScheduler;
import com.evvivan.smartfleet.utility.handlers.PairingHandler;
import com.evvivan.smartfleet.utility.handlers.SoundAlarmController;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.telematics.DeviceInfo;
import torravik.TorraVikManager;
import device.DanlawDeviceProfile;
import device.DeviceProfile;
import device.GeometrisDeviceProfile;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Utility methods for Bluetooth related tasks.
 */
public class BluetoothUtils {

    /**
     * Builds the SDK configuration with one device profile for each supported vendor, added in the
     * order getSupportedVendors() returns them. A vendor value other than DANLAW or PRIRATIA adds
     * no profile.
     */
    private static BtConfig createBluetoothConfig() {
        BtConfig config = new BtConfig();
        List<DeviceVendor> vendors = getSupportedVendors();
        for (DeviceVendor vendor : vendors) {
            // Each entry adds its own profile, so a stored list of [DANLAW, DANLAW] adds two
            // Danlaw profiles; PRIRATIA maps to the Geometris profile class.
            if (vendor == DeviceVendor.DANLAW) {
                config.addHandler(new DanlawDeviceProfile());
            } else if (vendor == DeviceVendor.PRIRATIA) {
                config.addHandler(new GeometrisDeviceProfile());
            }
        }
        // Both values are in milliseconds: 10 * 1000L gives a 10 000 ms scan timeout and 30 *
        // 1000L a 30 000 ms poll interval.
        config.setScanTimeout(10 * 1000L);
        config.setPollInterval(30 * 1000L);
        config.setDataLogging(false);
        config.setRetryEnabled(true);
        config.setAutoPid(false);
        config.enable();
        config.deactivate();
        config.setVerbose(true);
        config.setCallbackClass(BLEBackgroundReceiver.class);
        config.setDebugEnabled(true);
        return config;
    }

    /**
     * Returns -1 unless a source applies. With vehicle pairing enabled and vehicle selection
     * required, it takes the receiver's current speed. Otherwise, with MOBILE_TRACKING on and a
     * trip active, it takes the speed threshold from MophoFacade.
     */
    public static double getDistance() {
        double distance = -1;
        if (AppUtils.isVehiclePairingEnabled()) {
            if (AppUtils.shouldSelectVehicle()) {
                distance = BluetoothDataReceiver.getInstance().getSpeed();
            }
        }
        // The second source is tried only while the value is still -1, so a receiver speed of -1
        // also falls through to it; any other receiver value, 0 included, is returned as it is.
        if (distance == -1 && AppSettings.getInstance().getBoolean("MOBILE_TRACKING", false)) {
            if (MophoFacade.getInstance(BaseApplication.getAppContext()).isTripActive()) {
                distance = MophoFacade.getInstance(BaseApplication.getAppContext()).getSpeedThreshold();
            }
        }
        return distance;
    }

    /**
     * Reads a JSON array of vendor names from "obd.device.type". A missing, blank, unparsable or
     * empty value falls back to DANLAW then PRIRATIA, so the result is never null or empty.
     */
    public static List getSupportedVendors() {
        // With the key unset the default is null, and that path always ends in the fallback list
        // below.
        String vendorString = AppSettings.getInstance().getString("obd.device.type", null);
        List<DeviceVendor> vendors = null;
        if (!AppUtils.isBlankString(vendorString)) {
            try {
                Type listType = new TypeToken<ArrayList<DeviceVendor>>() {
                }.getType();
                // Gson turns the JSON array into DeviceVendor constants; a malformed string
                // throws, is only logged, and leaves vendors null so the fallback applies.
                vendors = new Gson().fromJson(vendorString, listType);
            } catch (Exception ex) {
                FileLogger.error("BluetoothUtils", "Error loading supported vendor list.", ex);
            }
        }
        if (vendors == null) {
            vendors = new ArrayList<>();
        }
        // Also covers a stored "[]", which parses without error but would otherwise leave the
        // config with no device profiles.
        if (vendors.isEmpty()) {
            vendors.add(DeviceVendor.DANLAW);
            vendors.add(DeviceVendor.PRIRATIA);
        }
        return vendors;
    }

    public static boolean isEnableBluetoothRequest(Intent intent) {
        // The action compared here is the one requestBluetoothEnable puts on its notification's
        // intent, so true marks a launch from that notification; a null intent gives false.
        return intent != null && "com.evvivan.smartfleet.request.bluetooth.enable".equals(intent.getAction());
    }

    public static void onDeviceDisconnected(BTDevice device) {
        String mophoId = null;
        if (device != null) {
            // A null device leaves the id null, and that null is passed on to
            // PairingHandler.unpair.
            mophoId = device.getDisplayName();
        }
        // Teardown stops the drive manager, OBD polling and the data socket before any stored
        // pairing state changes.
        TorraVikManager.getInstance().cleanup();
        ObdPollingScheduler.stopPolling();
        BluetoothDataReceiver.getInstance().closeSocket();
        // Pairing type 3 keeps MOPHO_SERIAL_NUM and the logged state; every other type removes
        // them, the reverse of the save in onDevicePaired.
        if (AppUtils.getPairingType() != 3) {
            AppPreferences.getInstance().remove("MOPHO_SERIAL_NUM");
            AppUtils.logMophoState(false);
        }
        //Remove pairing
        PairingHandler.unpair(UserManager.getCurrentUser().userId, mophoId);
        // Counterpart of the stopAll call that onDevicePaired makes on the same reminder manager.
        PairingReminderAlarmManager.getInstance().registerTransitions();
        if (SoundAlarmController.isActive("bt.live.event.notification")) {
            // Release the Bluetooth alert sound if it is active.
            SoundAlarmController.getInstance("bt.live.event.notification").release();
        }
    }

    public static void onDevicePaired(BTDevice device) {
        AppPreferences.getInstance().setBoolean("APP_HOME_NOT_PAIR_SHOWN", false);
        String mophoId = null;
        if (device != null) {
            mophoId = device.getDisplayName();
        }
        // The id comes from the device's display name and is null for a null device.
        PairingHandler.pair(UserManager.getCurrentUser().userId, mophoId);
        // Each SDK request sits in its own try block, so if the speed request throws, the event
        // and accelerometer requests and the rest of pairing still run.
        try {
            BluetoothManager.getInstance(BaseApplication.getAppContext()).requestPidsWithResult(ObdPid.VEHICLE_SPEED);
        } catch (Exception ex) {
            FileLogger.error("BluetoothUtils", "Error while requesting speed data update from OBD.", ex);
        }
        try {
            BluetoothManager.getInstance(BaseApplication.getAppContext()).requestPids(BTEventId.HARD_BRAKING, BTEventId.HARD_ACCELERATION,
                    BTEventId.OVER_SPEEDING, BTEventId.IDLING);
        } catch (Exception e) {
            FileLogger.error("BluetoothUtils", "Error while requesting data update from OBD.", e);
        }

        try {
            BluetoothManager.getInstance(BaseApplication.getAppContext()).requestPids(BTEventId.ACCELEROMETER_Y);
        } catch (Exception e) {
            FileLogger.error("BluetoothUtils", "Error while requesting accelerometer data update from OBD.", e);
        }

        DeviceInfo vehicleInfo = BluetoothManager.getInstance(BaseApplication.getAppContext()).getVehicleInfo();
        if (vehicleInfo != null) {
            String vin = vehicleInfo.getVin();
            // An empty or null VIN is stored as VIN_X, so the preference is never left blank when
            // vehicle info exists; null vehicle info leaves the stored value unchanged.
            if (TextUtils.isEmpty(vin))
                vin = "VIN_X";
            AppPreferences.getInstance().setString("APP_DTC_PREVIOUS_VIN", vin);
        }

        // Make sure the drive safe manager is initialised.
        TorraVikManager.getInstance();
        //send the sync to add-on app
        AddOnCommunicator.sendSyncData();

        // Polling starts only after the one-off PID requests above, and onDeviceDisconnected stops
        // it again.
        ObdPollingScheduler.startPolling();

        // Mirrors the removal on disconnect: with pairing type 3, or a null or blank id such as a
        // null device gives, nothing is stored.
        if (AppUtils.getPairingType() != 3 && !AppUtils.isBlankString(mophoId)) {
            AppPreferences.getInstance().setString("MOPHO_SERIAL_NUM", mophoId);
            AppUtils.logMophoState(true);
        }

        // Refresh the home screen if it is showing.
        if (AppNavigator.getInstance().getCurrentState() == AppNavigator.STATE_HOME) {
            AppNavigator.getInstance().refresh();
        }

        // Checked first so stopAll runs only on a reminder manager that is already initialized.
        if (PairingReminderAlarmManager.isInitialized()) {
            PairingReminderAlarmManager.getInstance().stopAll();
        }

        // Register for web alerts
        if (AppSettings.getInstance().getBoolean("WEB_NOTIFICATIONS", false)) {
            // Queued with the same id used for pairing, which can be null.
            CommunicationService.getInstance().enqueue(new AlertConfigFetchCommTask(mophoId));
        }
    }

    /**
     * First tries to switch Bluetooth on through the SDK without asking the user. Only if that
     * fails does it ask: in the foreground through the system dialog, otherwise through a
     * notification.
     */
    // The callers name the acts of this class in other ways too.

    public static void onDeviceConnected(BTDevice device) {
        // Runs the whole pairing path, so each call also repeats the PairingHandler.pair call, the
        // PID requests and the polling start.
        onDevicePaired(device);
    }

    public static void saveConnectedDevice(BTDevice device) {
        onDevicePaired(device);
    }

    public static void removeConnectedDevice(BTDevice device) {
        // Runs the whole disconnect teardown, unpairing included.
        onDeviceDisconnected(device);
    }

    public static void enableBluetooth() {
        requestBluetoothEnable();
    }

    public static void setupService() {
        initBluetoothSdk();
    }

    public static void startScan(String mophoId, boolean isPassiveScan) {
        startDeviceScan(mophoId, isPassiveScan);
    }

    /**
     * Bluetooth counts as on when the adapter already reports it or the SDK's enableBluetooth
     * returns true; the user is asked only when both fail.
     */
    public static void requestBluetoothEnable() {
        boolean bluetoothEnabled = true;
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            if (!BluetoothManager.getInstance(BaseApplication.getAppContext()).enableBluetooth()) {
                bluetoothEnabled = false;
            }
        }

        if (!bluetoothEnabled) {
            // send Bluetooth enable request
            if (AppStateListener.isStarted()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                // Needed because the activity is started from the application context, which has
                // no task of its own.
                enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                BaseApplication.getAppContext().startActivity(enableBtIntent);
            } else {
                // Post a notification that opens the app to ask the user to enable Bluetooth.
                Intent targetIntent = new Intent(BaseApplication.getAppContext(),
                        BaseApplication.getInstance().getMainActivityClass());
                // This action is what lets isEnableBluetoothRequest recognise that the main
                // activity was opened from this notification.
                targetIntent.setAction("com.evvivan.smartfleet.request.bluetooth.enable");
                ActivityOptions options = ActivityOptions.makeBasic();

                // The background-start mode exists only from API 34, so older versions pass the
                // plain options bundle.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    // Allow the pending intent to start the activity from the background.
                    options.setPendingIntentBackgroundActivityStartMode(
                            ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
                }
                // Request code 0 with FLAG_UPDATE_CURRENT makes repeated calls reuse one
                // PendingIntent for this target, and FLAG_IMMUTABLE supplies the mutability flag
                // that Android 12 and later require.
                PendingIntent intent = PendingIntent.getActivity(BaseApplication.getAppContext(),
                        0, targetIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, options.toBundle());

                NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getAppContext(),
                        "AFM_DEFAULT_CHANNEL")
                        .setSmallIcon(BaseApplication.getInstance().getThemeResId())
                        .setAutoCancel(true)
                        .setContentIntent(intent)
                        .setColor(Color.parseColor("#4A5767"))
                        .setContentTitle(BaseApplication.getAppContext().getString(R.string.bt_disabled_error))
                        .setContentText(BaseApplication.getAppContext().getString(R.string.app_name));
                NotificationCompat.BigTextStyle style = new NotificationCompat.BigTextStyle();
                style.setBigContentTitle(BaseApplication.getAppContext().getString(R.string.app_name));
                style.bigText(BaseApplication.getAppContext().getString(R.string.bt_disabled_error));
                builder.setStyle(style);
                // The LED pattern is 500 ms on and 3000 ms off; the vibration pattern waits 0 ms
                // and then vibrates for 100 ms.
                builder.setLights(Color.GREEN, 500, 3000);
                builder.setVibrate(new long[]{0, 100});
                builder.setContentIntent(intent);
                Notification notification = builder.build();
                // Adds the default sound to whatever defaults the builder set, rather than
                // replacing them.
                notification.defaults |= Notification.DEFAULT_SOUND;
                NotificationUtils.showNotification(BaseApplication.getAppContext(),
                        0, notification);
            }
        }
    }

    /**
     * checkSetup runs only after setup reports completion. On API 31 (Android 12) and later, the
     * Bluetooth runtime permissions are requested as well.
     */
    public static void initBluetoothSdk() {
        // A fresh config is built on every call from the current vendor setting.
        BtConfig config = BluetoothUtils.createBluetoothConfig();
        BluetoothManager.getInstance(BaseApplication.getAppContext()).setup(config);
        if (BluetoothManager.getInstance(BaseApplication.getAppContext()).isSetupDone()) {
            BluetoothManager.getInstance(BaseApplication.getAppContext()).checkSetup(AppSettings.getInstance().getBoolean("PASS_THROUGH", false));
        }
        if (Build.VERSION.SDK_INT >= 31) {
            PermissionUtils.requestPermissions(AppNavigator.getInstance().getActivity(), 0,
                    R.string.permission_bluetooth_explain, R.string.permission_bluetooth_blocked,
                    Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
        }
    }

    /**
     * Checks run in order and the first failing one logs and returns without scanning:
     * permissions, logged-in confirmed user with accepted EULA, driver role, SDK setup, then
     * connection state.
     */
    public static void startDeviceScan(String mophoId, boolean isPassiveScan) {
        FileLogger.info("BluetoothUtils", "startBluetoothDeviceScan. isPassiveScan : " + isPassiveScan);

        // With permissions missing the method requests them and returns, so no scan starts in that
        // call; a later call is needed once they are granted.
        if (Build.VERSION.SDK_INT >= 31) {
            if (!PermissionUtils.hasPermissions(Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN)) {
                PermissionUtils.requestPermissions(AppNavigator.getInstance().getActivity(), 0,
                        R.string.permission_bluetooth_explain, R.string.permission_bluetooth_blocked,
                        Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN);
                return;
            }
        }

        // An invalid session, an unaccepted EULA or an unconfirmed user each stop the scan here.
        if (!UserManager.hasValidSession() || !UserManager.hasEulaAccepted() || !UserManager.isUserConfirmed()) {
            FileLogger.info("BluetoothUtils", "startBluetoothDeviceScan. User is not logged in yet.");
            return;
        }

        if (UserManager.getUserRole() != UserType.DRIVER) {
            // Only a logged in driver may scan for devices.
            FileLogger.info("BluetoothUtils", "startBluetoothDeviceScan. Logged in user is not driver.");
            return;
        }

        if (!BluetoothManager.getInstance(BaseApplication.getAppContext()).isSetupDone()) {
            // app is not configured yet
            FileLogger.info("BluetoothUtils", "startBluetoothDeviceScan. SDK setup is not done yet.");
            return;
        }

        // Start new scan only if app is not already connecting or either active or passive scan is running.
        ConnectionState state = BluetoothManager.getInstance(BaseApplication.getAppContext()).getState2();
        // The comparison uses enum ordinals, so which states count as busy depends on the
        // declaration order of ConnectionState; reordering its constants changes this check.
        if (state.ordinal() >= ConnectionState.SCANNING.ordinal()) {
            FileLogger.info("BluetoothUtils", "startBluetoothDeviceScan. App is either connecting or scan is running. State : " + state);
            return;
        }

        // Gathers the service UUIDs of every profile in the SDK's current config and passes them
        // to whichever scan starts below.
        List profiles = new ArrayList<>();
        Iterator iterator = BluetoothManager.getInstance(BaseApplication.getAppContext()).getConfig().handlerIterator();
        while (iterator.hasNext()) {
            profiles.addAll(((DeviceProfile) iterator.next()).getServiceUuids());
        }

        if (isPassiveScan) {
            // Passive scans apply the same ordinal rule again, using PASSIVE_SCANNING as the
            // limit.
            if (state.ordinal() >= ConnectionState.PASSIVE_SCANNING.ordinal()) {
                FileLogger.info("BluetoothUtils", "startBluetoothDeviceScan. App is either connecting or passive scan is running. State : " + state);
                return;
            }
            // Only the passive path checks that Bluetooth is on; the active scans below start
            // without that check.
            if (!BluetoothManager.getInstance(BaseApplication.getAppContext()).isBluetoothEnabled()) {
                // bluetooth is disabled
                FileLogger.info("BluetoothUtils", "startBluetoothDeviceScan. Couldn't start passive scan as Bluetooth is disabled.");
                return;
            }
            //start passive scan.
            BluetoothManager.getInstance(BaseApplication.getAppContext()).startPassiveScan(null, null, profiles);
        } else {
            // A non-blank id starts a scan for that device with true as the second argument; a
            // blank or null id scans for all devices with false.
            if (!AppUtils.isBlankString(mophoId)) {
                //start scan for given mopho id
                BluetoothManager.getInstance(BaseApplication.getAppContext()).startScan(mophoId, true, null, profiles);
            } else {
                // start scan for all BLE devices
                BluetoothManager.getInstance(BaseApplication.getAppContext()).startScan(null, false, null, profiles);
            }
        }
    }
}
