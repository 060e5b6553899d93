/*
 * Long-running service that owns the app's background machinery. onCreate sets up the database,
 * the communication service and its sync listener, the Bluetooth logger and the receivers, and
 * onDestroy tears them down again through cleanupReceivers. For drivers, startPersistable promotes
 * it to a foreground service with a notification and has the application bind to it;
 * stopPersistable drops back. The persistableRunning flag links those calls to onTaskRemoved,
 * which stops the service when the task is removed unless foreground mode is on. A static instance
 * reference lets other code reach the service while it exists.
 */
package com.evvivan.smartfleet;

import android.app.ActivityOptions;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.graphics.Color;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.addon.AddOnCommunicator;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.FleetCommHandler;
import com.evvivan.smartfleet.dbobjects.SessionInfo;
import com.evvivan.smartfleet.receivers.BluetoothDataReceiver;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.receivers.ConnectivityReceiver;
import com.evvivan.smartfleet.receivers.PanicHardwareTriggerReceiver;
import com.evvivan.smartfleet.receivers.SafetyCamVideoDownloadReceiver;
import com.evvivan.smartfleet.receivers.TimeSettingChangeReceiver;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.BluetoothUtils;
import com.evvivan.smartfleet.utility.FleetLogger;
import com.evvivan.smartfleet.utility.UserType;
import com.evvivan.smartfleet.utility.UtilityStubs;
import com.evvivan.smartfleet.utility.handlers.ORAlarmReceiver;

import app.BaseApplication;
import database.DatabaseManager;
import torravik.TorraVikManager;
import app.gps.GpsRequestHelper;
import app.gps.ReverseGeocoder;
import app.gps.StitchThread;

public class EvvivanService extends Service {
    /**
     * Tag.
     */
    private static final String TAG = "EvvivanService";


    /**
     * Binder.
     */
    private final EvvivanBinder binder = new EvvivanBinder();

    /**
     * Instance of panic HW trigger receiver.
     */
    private PanicHardwareTriggerReceiver panicReceiver;

    /**
     * True from a driver's startPersistable until stopPersistable; onTaskRemoved reads it to
     * decide whether the service outlives the task.
     */
    private boolean persistableRunning = false;

    /**
     * Set in onCreate and cleared in onDestroy; FleetBaseFragment reads it for an application
     * context when checking Bluetooth pairing.
     */
    public static EvvivanService instance;

    /**
     * Method to cleanup all receivers.
     */
    private void cleanupReceivers() {
        // Undoes onCreate and registerReceivers. The sync listener is removed before the database
        // is closed and the communication service is stopped, and the request queue is released
        // near the end.
        FileLogger.debug(TAG, "cleanupReceivers called.");

        // Unregister connectivity receiver.
        ConnectivityReceiver.getInstance().unregister();
        SafetyCamVideoDownloadReceiver.getInstance().unregister();

        AddOnCommunicator.sendDdCleanup();
        // Drive Safe cleanup
        TorraVikManager.getInstance().cleanup();
        // Stitching thread cleanup
        StitchThread.getInstance().stop();

        // Reverse geocoder cleanup.
        ReverseGeocoder.getInstance().clearQueue();

        // BT Cleanup
        BluetoothReceiver.getInstance().cleanup();
        BluetoothDataReceiver.getInstance().cleanup();
        // The Bluetooth manager is released on Android 11 and earlier, where the scan and connect
        // runtime permissions don't exist, or when PermissionUtils reports them held.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R || PermissionUtils.hasPermissions("android.permission.BLUETOOTH_SCAN", "android.permission.BLUETOOTH_CONNECT")) {
            BluetoothManager.getInstance(BaseApplication.getAppContext()).release();
        }

        // Un-schedule ORAlarmReceiver
        ORAlarmReceiver.getInstance().cancelAlarm();

        CommunicationService.getInstance().removeListener(SyncCompleteListener.getInstance());

        TimeSettingChangeReceiver.getInstance().unregister();
        DatabaseManager.getInstance().close();
        CommunicationService.getInstance().stopService();
        GpsRequestHelper.getInstance().release();
        AppUtils.releaseRequestQueue();

        AppUtils.logMophoState(false);
    }

    /**
     * Starts the communication service and registers the connectivity, video download, Bluetooth
     * and time-setting receivers; cleanupReceivers undoes each of these.
     */
    private void registerReceivers() {
        FileLogger.debug(TAG, "registerReceivers called.");
        CommunicationService.getInstance().startService();
        ConnectivityReceiver.getInstance().register();
        SafetyCamVideoDownloadReceiver.getInstance().register();
        BluetoothReceiver.getInstance().setupReceiver();
        BluetoothDataReceiver.getInstance().setupReceiver();
        TimeSettingChangeReceiver.getInstance().register();
    }

    public boolean isPersistableRunning() {
        return persistableRunning;
    }

    public void startPersistable() {
        FileLogger.error(TAG, "startPersistable called.");

        // Only drivers get the foreground notification and the extra binding; registerReceivers
        // below runs whatever the role.
        if (UserManager.getUserRole() == UserType.DRIVER) {
            // Run in the foreground only for drivers.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(EvvivanService.this, "LOW_IMP_CHANNEL_ID").setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setColor(Color.parseColor("#4A5767")).setContentTitle(getString(R.string.app_name))
                    .setContentText(getString(R.string.bg_service_desc));
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                // With no defaults set, the notification brings no default sound, vibration or
                // lights.
                builder.setDefaults(0);
            }
            Intent notificationIntent = new Intent(this, BaseActivity.class);
            notificationIntent.setAction(Intent.ACTION_MAIN);
            notificationIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            // FLAG_CANCEL_CURRENT cancels any earlier pending intent for this launcher intent.
            // Android 12 and later also require a mutability flag, hence FLAG_IMMUTABLE.
            int skipFlags = PendingIntent.FLAG_CANCEL_CURRENT;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                skipFlags |= PendingIntent.FLAG_IMMUTABLE;
            }

            ActivityOptions activityOptions = ActivityOptions.makeBasic();
            // On API 34 and later, the pending intent also opts in to starting the activity from
            // the background when the notification is tapped.
            if (Build.VERSION.SDK_INT >= 34) {
                activityOptions.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
            }

            PendingIntent slurpIntent = PendingIntent.getActivity(this, 0, notificationIntent, skipFlags, activityOptions.toBundle());
            builder.setContentIntent(slurpIntent);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // The type always includes data sync. It gains location or connected-device only
                // when a matching permission is held, since newer Android releases refuse a
                // foreground start whose type lacks its permission.
                int type = ServiceInfo.FOREGROUND_SERVICE_TYPE_DATA_SYNC;
                if ((PermissionUtils.hasPermissions("android.permission.ACCESS_COARSE_LOCATION") || PermissionUtils.hasPermissions("android.permission.ACCESS_FINE_LOCATION"))) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION;
                }

                if ((PermissionUtils.hasPermissions("android.permission.BLUETOOTH_SCAN") || PermissionUtils.hasPermissions("android.permission.BLUETOOTH_CONNECT"))) {
                    type |= ServiceInfo.FOREGROUND_SERVICE_TYPE_CONNECTED_DEVICE;
                }

                // Both branches use the same id, so a repeated call updates the one notification
                // instead of adding another.
                startForeground(getClass().hashCode() + 29842, builder.build(), type);
            } else {
                startForeground(getClass().hashCode() + 29842, builder.build());
            }
            // onInit binds the application to this service, so it stays bound while in the
            // foreground.
            BaseApplication.getInstance().onInit();
            persistableRunning = true;
        }

        registerReceivers();
    }

    public void stopPersistable() {
        // Leave the foreground and remove the notification.
        stopForeground(true);
        // onReady unbinds the application's connection.
        BaseApplication.getInstance().onReady();
        // termination will be done in the task-remove
        persistableRunning = false;
    }

    //
    // Lifecycle callbacks.
    //

    @Override
    public IBinder onBind(Intent intent) {
        FileLogger.debug(TAG, "onBind called." + intent);

        // The binder has no members, so binding only keeps the service created and alive.
        return binder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        FileLogger.debug(TAG, "onCreate called.");
        DatabaseManager.init(new DatabaseConfig());
        // init stores the configuration and getInstance opens the database right away; the comm
        // handler is set before the communication service's getInstance is called.
        DatabaseManager.getInstance();
        CommunicationService.setCommHandler(new FleetCommHandler());
        CommunicationService.getInstance().addListener(SyncCompleteListener.getInstance());

        instance = this;

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            UtilityStubs.init(this);
        }

        AddOnCommunicator.sendDsUnblock();

        // Pass the app logger to the Bluetooth add-on.
        BluetoothManager.getInstance(this).setLogger((FleetLogger) FileLogger.getInstance());

        // The Bluetooth SDK starts only for a confirmed driver with a valid session, an accepted
        // EULA and first setup done, and only when vehicle pairing and vehicle selection are both
        // on.
        if (AppUtils.isVehiclePairingEnabled() && AppUtils.shouldSelectVehicle() && UserManager.hasValidSession() &&
                UserManager.isUserConfirmed() && UserManager.hasEulaAccepted() && UserManager.isFirstSetupDone() && UserManager.getUserRole() == UserType.DRIVER) {
            BluetoothUtils.initBluetoothSdk();
        }

        // Reset the vehicle pairing status.
        if (AppUtils.shouldSelectVehicle()) {
            // Each service start clears the stored pairing status; FleetBaseFragment treats only
            // the value 1 as paired, so pairing starts over.
            AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);
        }

        // Register receivers.
        registerReceivers();

        // Initialize the panic receiver.
        panicReceiver = new PanicHardwareTriggerReceiver();
        panicReceiver.register();
    }

    @Override
    public void onDestroy() {
        FileLogger.debug(TAG, "onDestroy called.");

        // The restart check and the session end run before cleanupReceivers closes the database
        // and stops communication.
        HooManager.getInstance().checkForRestart();

        // Session end
        SessionInfo.endSession();

        cleanupReceivers();

        // Unregister the receiver.
        panicReceiver.unregister();

        // Removes the foreground notification if startPersistable had set one.
        stopForeground(true);

        instance = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        FileLogger.debug(TAG, "onLowMemory received.");
        super.onLowMemory();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        FileLogger.debug(TAG, "onStartCommand called." + intent);

        // START_STICKY asks the system to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        FileLogger.debug(TAG, "onUnbind called." + intent);
        return super.onUnbind(intent);
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        // Keep running while persistable; otherwise end the session and stop.
        SessionInfo.pauseForeground();

        // Outside the driver's foreground mode, removing the task ends the session, unbinds
        // through onReady and stops the service. onReady comes before stopSelf because a service
        // held by an auto-create binding is not destroyed while bound.
        if (!persistableRunning) {
            SessionInfo.endSession();
            HooManager.getInstance().checkForRestart();
            BaseApplication.getInstance().onReady();
            stopSelf();
        }

        super.onTaskRemoved(intent);
    }

    //
    // Binder.
    //

    /**
     * Evvivan Binder class.
     */
    public class EvvivanBinder extends Binder {

    }
}
