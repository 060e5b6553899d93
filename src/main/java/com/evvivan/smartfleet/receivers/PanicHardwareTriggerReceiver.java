package com.evvivan.smartfleet.receivers;

import app.gps.GpsFix;
import app.gps.GpsListener;
import app.gps.GpsRequestHelper;

import android.app.ActivityOptions;
import android.app.Notification;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.location.Location;
import android.os.Build;
import android.os.Message;
import android.os.VibrationEffect;
import android.os.Vibrator;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationHandler;
import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;
import com.evvivan.smartfleet.BaseActivity;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.communication.commTasks.alerts.PanicAlertCommTask;
import com.evvivan.smartfleet.utility.AppSettings;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.AnalyticsUtils;
import com.evvivan.smartfleet.utility.UserType;

/**
 * Screen on/off broadcasts count as presses, each within 1100 ms of the last. The third press arms
 * the trigger and vibrates; a fourth press within the window sends the panic. For example, presses
 * at 0, 800, 1600 and 2400 ms give counts 1, 2, 3 (vibrate) and 4 (panic).
 */
public class PanicHardwareTriggerReceiver extends BroadcastReceiver implements GpsListener {

    /**
     * Set just before the panic is enqueued and cleared in its result handler. While it is set,
     * all broadcasts are ignored, including press counting.
     */
    private boolean panicInProgress = false;
    /**
     * -1 means no press has been counted yet.
     */
    private long lastPressTime = -1;
    private Location lastLocation;
    private int pressCount = 0;

    /**
     * Notification id 16 means each panic message replaces the previous one. Request code 0 with
     * FLAG_UPDATE_CURRENT reuses one pending intent.
     */
    public static void showPanicNotification(String message) {
        // add new notification to the pannel.
        Intent intent = new Intent(BaseApplication.getAppContext(), BaseActivity.class);
        intent.setAction(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        ActivityOptions options = ActivityOptions.makeBasic();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            options.setPendingIntentBackgroundActivityStartMode(ActivityOptions.MODE_BACKGROUND_ACTIVITY_START_ALLOWED);
        }
        PendingIntent pi = PendingIntent.getActivity(BaseApplication.getAppContext(),
                0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE, options.toBundle());
        NotificationCompat.Builder builder = new NotificationCompat.Builder(BaseApplication.getAppContext(), "AFM_DEFAULT_CHANNEL");
        builder.setSmallIcon(R.drawable.ic_notification).setAutoCancel(true).setContentIntent(pi).setColor(Color.parseColor("#4A5767"))
                .setContentText(message).setContentTitle(BaseApplication.getAppContext().getString(R.string.panic_alert_title));
        NotificationCompat.BigTextStyle bigTextStyle = new NotificationCompat.BigTextStyle();
        bigTextStyle.setBigContentTitle(BaseApplication.getAppContext().getString(R.string.panic_alert_title));
        bigTextStyle.bigText(message);
        builder.setStyle(bigTextStyle);
        builder.setLights(Color.GREEN, 500, 3000);
        builder.setVibrate(new long[]{0, 100});
        builder.setContentIntent(pi);

        Notification notification = builder.build();
        // add default sound.
        notification.defaults |= Notification.DEFAULT_SOUND;
        StringUtils2.showNotification(BaseApplication.getAppContext(),
                16, notification);
    }

    public void unregister() {
        GpsRequestHelper.getInstance().removeListener(this);
        try {
            // unregisterReceiver throws if this receiver was not registered; that exception is
            // logged here.
            BaseApplication.getAppContext().unregisterReceiver(this);
        } catch (Exception e) {
            FileLogger.error("PanicHardwareTriggerReceiver", "Error cleaning up Panic Hardware Triggers.", e);
        }
    }

    public void register() {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            filter.addAction(Intent.ACTION_SCREEN_ON);
            BaseApplication.getAppContext().registerReceiver(this, filter,
                    Context.RECEIVER_NOT_EXPORTED);
        } catch (Exception e) {
            FileLogger.error("PanicHardwareTriggerReceiver", "Error setting up Panic Hardware Triggers.", e);
        }
    }

    @Override
    public void onLocation(Location location) {
        this.lastLocation = location;
    }

    @Override
    public void onError(String status) {
        // nothing to handle here currently.
        FileLogger.debug("PanicHardwareTriggerReceiver", "onError called :" + status);
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // if user is not logged in then return
        if (!UserManager.hasValidSession()) {
            return;
        }

        // if panic is already in progress again trigger of the panic should be ignored.
        if (panicInProgress) {
            return;
        }

        String action = intent.getAction();

        if (Intent.ACTION_SCREEN_OFF.equals(action) || Intent.ACTION_SCREEN_ON.equals(action)) {
            long diff = System.currentTimeMillis() - lastPressTime;
            if (lastPressTime > 0 && diff <= 1100) {
                pressCount++;
            } else {
                pressCount = 1;
                // A lapsed count no longer needs the location that its third press asked for.
                GpsRequestHelper.getInstance().removeListener(this);
                FileLogger.debug("PanicHardwareTriggerReceiver", "Ignoring previous count. " + diff);
            }

            if (pressCount >= 3) {
                // Both PANIC and SOFT_PANIC must be on, and the user must be a driver.
                if (!AppSettings.getInstance().getBoolean("PANIC", false)
                        || !AppSettings.getInstance().getBoolean("SOFT_PANIC", false)
                        || UserManager.getUserRole() != UserType.DRIVER) {
                    FileLogger.debug("PanicHardwareTriggerReceiver", "Panic Pref is disabled. Abort.");
                    return;
                }

                if (!AppPreferences.getInstance().getBoolean("PANIC_HARDWARE_TRIGGER_ENABLED", true)) {
                    FileLogger.debug("PanicHardwareTriggerReceiver", "Hardware panic is disabled. Abort.");
                    return;
                }

                // if panic create time is within 5 minutes and panic id or panic locaiton id is present then
                // don't allow subsequent panic.
                long panicCreateTime = System.currentTimeMillis() - AppPreferences.getInstance().
                        getLong("PANIC_CREATE_TIME", 0);
                // This value is the time elapsed since the stored create time, and the limit is
                // 300,000 ms. A missing create time defaults to 0, so the elapsed time is huge and
                // nothing is blocked.
                if (panicCreateTime < 5 * 60 * 1000 // panic create time is within 5 min.
                        && (!AppUtils.isBlankString(AppPreferences.getInstance().
                        getString("ACTIVE_PANIC_ALERT_ID", null))
                        || !AppUtils.isBlankString(AppPreferences.getInstance().
                        getString("ACTIVE_PANIC_LOCATION_ID", null)))) {
                    // show a notification to the user that already panic is running. And hence
                    // panic could not be triggered.
                    showPanicNotification(BaseApplication.getAppContext().getString(R.string.panic_already_active));
                    return;
                }

                // The third press arms the trigger. GPS listening starts now so a fresh location
                // can exist by the fourth press. The listener is removed in the panic result
                // handler, at the next press once the window has lapsed, or when unregistered.
                if (pressCount == 3) {
                    // listen for location updates so a recent location is available when the panic triggers.
                    GpsRequestHelper.getInstance().addListener(this);
                    // vibrate the device to make it aware for confirmation.
                    try {
                        Vibrator vibrator = (Vibrator) BaseApplication.getAppContext().
                                getSystemService(Context.VIBRATOR_SERVICE);
                        // Vibrate for 500 milliseconds
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                            // An amplitude of -1 is VibrationEffect.DEFAULT_AMPLITUDE.
                            vibrator.vibrate(VibrationEffect.createOneShot(500, -1));
                        } else {
                            vibrator.vibrate(500);
                        }
                    } catch (Exception e) {
                        FileLogger.debug("PanicHardwareTriggerReceiver", "Error while vibrating the device.", e);
                    }
                    lastPressTime = System.currentTimeMillis();
                    return;
                } else {
                    // Resets the count so the next sequence starts from scratch.
                    lastPressTime = -1;
                    pressCount = 0;
                }

                panicInProgress = true;
                AnalyticsUtils.getInstance().logEvent("MOBILE_PANIC_TRIGGERED");
                FileLogger.debug("PanicHardwareTriggerReceiver", "Panic is triggering");
                // trigger the panic with the last known location if it is recent enough.
                Location location = null;
                if (lastLocation != null) {
                    // check whether time is not older than 30 sec to use the last location.
                    if (System.currentTimeMillis() - lastLocation.getTime() < 30000) {
                        location = lastLocation;
                    }
                }

                GpsFix fix = null;

                if (location != null) {
                    fix = new GpsFix(location);
                }

                // send create panic message.
                CommunicationService.getInstance().enqueue(new PanicAlertCommTask(System.currentTimeMillis(), fix,
                        new CommunicationHandler() {
                            @Override
                            public void handleMessage(Message msg) {
                                // Runs for any result: it removes the GPS listener and clears
                                // panicInProgress. Only what 1 and 0 show a notification.
                                AppNavigator.getInstance().hideProgress();
                                GpsRequestHelper.getInstance().removeListener(PanicHardwareTriggerReceiver.this);
                                // check for the msg original status.
                                switch (msg.what) {
                                    case 1:
                                        showPanicNotification(BaseApplication.getAppContext().getString(R.string.panic_create_success));
                                        break;

                                    case 0:
                                        // error show it to the user to let them know that panic is failed and should trigger from console.
                                        String message = CommunicationHandler.getErrorMessage(msg);
                                        showPanicNotification(AppUtils.isBlankString(message) ? BaseApplication.getAppContext().
                                                getString(R.string.unexpected_error_msg) : message);
                                        break;
                                }
                                panicInProgress = false;

                            }
                        }
                ));
            } else {
                FileLogger.debug("PanicHardwareTriggerReceiver", "Updating System Time ELSE");
                // Records the time of presses 1 and 2 for the next window check.
                lastPressTime = System.currentTimeMillis();
            }
        }
    }
}
