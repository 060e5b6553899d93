/*
 * Handles system broadcasts that decide whether the fleet app should come back into use. A
 * shutdown broadcast only adds this boot's per-app traffic counts to stored running totals. Any
 * other action asks HooManager whether the present moment is within HOO. Inside it, a keep-alive
 * path either launches BaseActivity or posts a notification, unless the service is already running
 * and the user setup is complete. Outside it, a restart is scheduled. After that the database is
 * opened. For a fully set-up driver with vehicle pairing, EvvivanService is started if absent and
 * a Bluetooth search for the vehicle begins.
 */
package com.evvivan.smartfleet.receivers;

import org.joda.time.DateTime;
import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.TrafficStats;
import android.os.Build;
import android.os.Process;

import androidx.core.app.NotificationCompat;

import app.BaseApplication;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.DatabaseConfig;
import com.evvivan.smartfleet.HooManager;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.UserType;

import database.DatabaseManager;

/**
 * Receiver to find and start the service if required.
 */
public class HOOReceiver extends BroadcastReceiver {

    /**
     * To launch the base activity.
     */
    private void startBaseActivity() {
        // Only the application context is used here, and starting an activity from a non-activity
        // context throws unless FLAG_ACTIVITY_NEW_TASK is set.
        Intent intent = new Intent(BaseApplication.getAppContext(), BaseActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        BaseApplication.getAppContext().startActivity(intent);
    }

    /**
     * HOOReceiver.class.getName().hashCode() serves as both the request code and the notification id. Each
     * keep-alive notification therefore replaces the previous one, and FLAG_CANCEL_CURRENT
     * replaces its pending intent.
     */
    private void showKeepAliveNotification() {
        // Posted on AFM_DEFAULT_CHANNEL; tapping it opens BaseActivity, and auto-cancel removes it
        // from the panel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getAppContext(), "AFM_DEFAULT_CHANNEL");
        builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setColor(Color.parseColor("#4A5767")).
                setStyle(new NotificationCompat.DecoratedCustomViewStyle()).setLights(Color.GREEN, 500, 3000).
                setVibrate(new long[]{0, 100}).
                setContentTitle(BaseApplication.getAppContext().getString(R.string.app_name)).
                setContentText(BaseApplication.getAppContext().getString(R.string.hoo_keep_alive_notification_msg));
        // for 4.1 expandable notification
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(BaseApplication.getAppContext().getString(R.string.app_name));
        bigTextStyle.bigText(BaseApplication.getAppContext().getString(R.string.hoo_keep_alive_notification_msg));
        // A builder keeps a single style, so this BigTextStyle is the one the posted notification
        // uses; it shows the full keep-alive text when the notification is expanded.
        builder.setStyle(bigTextStyle);
        builder.setLights(Color.GREEN, 500, 3000);
        builder.setVibrate(new long[]{0, 100});
        ActivityOptions options = ActivityOptions.makeBasic();
        // From Android 14 the creator must opt in before the pending intent may start an activity
        // from the background; older versions use the basic options bundle as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }
        builder.setContentIntent(PendingIntent.getActivity(BaseApplication.getAppContext(), HOOReceiver.class.getName().hashCode(), new Intent(BaseApplication
                .getAppContext(), BaseActivity.class),
                PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE, options.toBundle()));

        Notification notification = builder.build();
        // add default sound.
        notification.defaults |= Notification.DEFAULT_SOUND;
        StringUtils2.showNotification(BaseApplication.getAppContext(), HOOReceiver.class.getName().hashCode(), notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent has no action to test, so it is logged and nothing else runs.
        if (intent == null) {
            FileLogger.debug("HOOReceiver", "Received null intent.");
            return;
        }

        FileLogger.debug("HOOReceiver", "Received intent " + intent.getAction());

        if (Intent.ACTION_SHUTDOWN.equals(intent.getAction())) {
            try {
                // TrafficStats counts bytes for this UID since the device booted, so at shutdown
                // this boot's count is added to the stored sum; for example, 1,000 stored plus 250
                // sent this boot saves 1,250.
                final long dataUploaded = AppPreferences.getInstance().getLong("APP_DATA_BYTES_UPLOADED", 0) +
                        TrafficStats.getUidTxBytes(Process.myUid());
                final long dataReceived = AppPreferences.getInstance().getLong("APP_DATA_BYTES_RECEIVED", 0) +
                        TrafficStats.getUidRxBytes(Process.myUid());
                AppPreferences.getInstance().setLong("APP_DATA_BYTES_UPLOADED", dataUploaded);
                AppPreferences.getInstance().setLong("APP_DATA_BYTES_RECEIVED", dataReceived);
            } catch (Exception e) {
                FileLogger.debug("HOOReceiver", "Error updating data usage.", e);
            }
        } else {
            // we need to check where app should restart now or not.
            if (HooManager.getInstance().isWithinHooNow()) {
                FileLogger.debug("HOOReceiver", "EVVIVAN_BOOT User inside HOO, check for keep alive.");
                // keep.application.alive defaults to true, so a missing setting leaves the
                // keep-alive path on.
                if (AppSettings.getInstance().getBoolean("keep.application.alive", true)) {
                    // check for the running of the service
                    FileLogger.debug("HOOReceiver", "EVVIVAN_BOOT Keep alive active start.");
                    // When isPersistableRunning() is true and the session is valid, confirmed, set
                    // up and EULA-accepted, the method returns here, which also skips the database
                    // open and the vehicle search further down.
                    if (EvvivanService.instance != null && EvvivanService.instance.isPersistableRunning() && UserManager.hasValidSession()
                            && UserManager.isUserConfirmed() && UserManager.isFirstSetupDone() && UserManager.hasEulaAccepted()) {
                        FileLogger.error("HOOReceiver", "Service is already running. Ignoring KEEP_ALIVE broadcast.");
                        return;
                    }

                    // start the application
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q && !AppSettings.getInstance().getBoolean("app.auto.launch.notification", true)) {
                        // The activity is launched directly only below Android 10, and only when
                        // app.auto.launch.notification is off; Android 10 limits activity starts
                        // from the background, so from Q onward the notification is always used.
                        startBaseActivity();
                    } else {
                        showKeepAliveNotification();
                    }
                }

            } else {
                FileLogger.debug("HOOReceiver", "EVVIVAN_BOOT User outside HOO set alarm");

                // Outside HOO, auto.launch.application (default true) decides whether a restart is
                // scheduled; a null next restart time schedules nothing.
                if (AppSettings.getInstance().getBoolean("auto.launch.application", true)) {
                    // schedule the auto launch of the application at the next restart time.
                    final DateTime alarmTime = HooManager.getInstance().getNextRestartTime();
                    FileLogger.debug("HOOReceiver", "EVVIVAN_BOOT User outside HOO AlarmTime : " + alarmTime);
                    if (alarmTime != null) {
                        HooManager.getInstance().scheduleRestart(alarmTime);
                    }
                } else {
                    FileLogger.debug("HOOReceiver", "EVVIVAN_BOOT Auto launch is off.");
                }
            }

            // open the database for further usage in the application. If it is not initialized yet, initialize it.
            try {
                // Any RuntimeException from open() leads to DatabaseManager.initialize with a new
                // DatabaseConfig instead; the exception itself is not logged.
                DatabaseManager.getInstance().open();
            } catch (RuntimeException e) {
                DatabaseManager.initialize(new DatabaseConfig());
            }

            // This block will decide whether to start the Evvivan service or not.
            if (UserManager.getUserRole() != UserType.DRIVER || !UserManager.hasValidSession() || !UserManager.hasEulaAccepted() || !UserManager
                    .isUserConfirmed()
                    || !UserManager.isFirstSetupDone()) {
                // Failing any one check stops here, before the service start and the vehicle
                // search: a non-driver role, no session, EULA not accepted, an unconfirmed user or
                // first setup not done.
                FileLogger.error("HOOReceiver", "User is either not driver or login setup not complete.");
                return;
            }

            // Vehicle pairing and vehicle selection must both be enabled; if either is off, the
            // method returns here.
            if (!AppUtils.isVehiclePairingEnabled() || !AppUtils.shouldSelectVehicle()) {
                FileLogger.error("HOOReceiver", "Either pairing is not enabled or not correct type.");
                return;
            }

            // A non-null instance means the service already exists, so only a null instance leads
            // to a start.
            if (EvvivanService.instance == null) {
                FileLogger.debug("HOOReceiver", "EVVIVAN_BOOT Starting the service.");
                Intent serviceIntent = new Intent(BaseApplication.getAppContext(), EvvivanService.class);
                // Below Android 8 a plain startService is used; from Android 8 a
                // foreground-service start is used.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    BaseApplication.getAppContext().startService(serviceIntent);
                } else {
                    // show the dialog to disable the battery optimization.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                            && !PermissionUtils.isBatteryOptimizationIgnored()) {
                        // From Android 12, while battery optimization still applies to the app,
                        // the permission request with code 10005 is made instead and the method
                        // returns, so neither the service start nor the vehicle search happens for
                        // this broadcast.
                        PermissionUtils.requestPermission(10005,
                                -1,
                                null,
                                R.string.battery_optimization_permission);
                        return;
                    } else {
                        BaseApplication.getAppContext().startForegroundService(serviceIntent);
                    }
                }
            }

            // Runs whether the service was just started or already existed.
            BluetoothReceiver.getInstance().findAndConnectWithVehicle(context, true);
        }
    }
}
