/*
 * Runs a timer for a temporary manual vehicle-selection override. scheduleAlarm sets a one-shot
 * wake-up alarm and stores its end time in preferences. When the alarm fires, onReceive clears the
 * override keys and returns to the home screen. If pairing and occupant recognition are both on,
 * it also starts looking for the vehicle over Bluetooth and moves the screens back toward pairing.
 * The pending alarm lives in a static field, so scheduling replaces any earlier alarm and
 * cancelling works through any instance.
 */
package com.evvivan.smartfleet.utility.handlers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.AppNavigator;
import app.BaseApplication;
import com.evvivan.framework.ui.BaseFragment;
import com.evvivan.framework.util.AppPreferences;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.receivers.BluetoothReceiver;
import com.evvivan.smartfleet.ui.fragments.dashboard.HomeFragment;
import com.evvivan.smartfleet.ui.fragments.pair.PairingDashboard;
import com.evvivan.smartfleet.ui.fragments.pair.VehicleSelectionFragment;
import com.evvivan.smartfleet.utility.AppUtils;

public class ORAlarmReceiver extends BroadcastReceiver
{
    private static ORAlarmReceiver receiver = null;

    /**
     * Holds the PendingIntent for the current alarm; it is null when nothing is scheduled and
     * after cancelAlarm.
     */
    private static PendingIntent alarmIntent = null;

    public static synchronized ORAlarmReceiver getInstance()
    {
        if (receiver == null)
        {
            receiver = new ORAlarmReceiver();
        }

        return receiver;
    }

    public void cancelAlarm()
    {
        try
        {
            if (alarmIntent != null)
            {
                AlarmManager alarmManager = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
                // Cancelling with the same PendingIntent removes the alarm, and clearing the field
                // makes a second call do nothing.
                alarmManager.cancel(alarmIntent);

                alarmIntent = null;
            }
        }
        catch (Exception e)
        {
            FileLogger.logError("ORAlarmReceiver", "Error while cancelling the alarm.", e);
        }
    }

    public void scheduleOverride(long duration)
    {
        // Does the same thing as scheduleAlarm under another name.
        scheduleAlarm(duration);
    }

    public void scheduleAlarm(long duration)
    {
        try
        {
            FileLogger.logInfo("ORAlarmReceiver", "Setting up the OR Alarm.");
            AlarmManager alarmManager = (AlarmManager) BaseApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
            // Drops any earlier alarm first, so only the newest end time can fire.
            if ( alarmIntent != null )
            {
                alarmManager.cancel(alarmIntent);
                alarmIntent = null;
            }

            // FLAG_CANCEL_CURRENT replaces any existing PendingIntent for request code 0; from
            // Android 12 a mutability flag is required, so FLAG_IMMUTABLE is added there.
            int piFlag = PendingIntent.FLAG_CANCEL_CURRENT;
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
            {
                piFlag = PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE;
            }

            Intent intent = new Intent(BaseApplication.getAppContext(), ORAlarmReceiver.class);
            alarmIntent = PendingIntent.getBroadcast(BaseApplication.getAppContext(), 0,
                intent, piFlag);

            // duration is in milliseconds on the wall clock, e.g. 600000 fires ten minutes from
            // now; the end time is saved so other code can read when the override ends.
            long endTime = System.currentTimeMillis() + duration;
            AppPreferences.getInstance().putLong("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE_END_TIME", endTime);
            // RTC_WAKEUP wakes the device at that wall-clock time, though set may deliver
            // inexactly on newer Android versions.
            alarmManager.set(AlarmManager.RTC_WAKEUP, endTime, alarmIntent);
        }
        catch (Exception e)
        {
            // Failures are only logged, so no alarm may be pending afterwards.
            FileLogger.logError("ORAlarmReceiver", "Error while settingup the alarm.", e);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Clears the override flag and its end time first, so the override is over whatever
            // happens below.
            AppPreferences.getInstance()
                .remove("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE");
            AppPreferences.getInstance()
                .remove("TEMP_MANUAL_VEHICLE_SELECTION_OVERRIDE_END_TIME");

            if (AppUtils.isOccupantRecognitionEnabled())
            {
                AppPreferences.getInstance().putInt("VEHICLE_PAIRING_STATUS", 0);
            }

            try
            {
                // Goes to the home screen before the checks, so the screens are reset even when
                // pairing or recognition is off.
                AppNavigator.getInstance().popToFragment(HomeFragment.class);
                if (!AppUtils.isPairingEnabled())//If pairing is disabled then dont start recognizing.
                {
                    FileLogger.logInfo("ORAlarmReceiver", "Pairing is disabled. Lets not do anything.");
                    return;
                }
                else if (!AppUtils.isOccupantRecognitionEnabled())
                {
                    FileLogger.logInfo("ORAlarmReceiver", "OR is disabled. Lets not do anything.");
                    return;
                }

                // Reached only when both pairing and occupant recognition are enabled.
                BluetoothReceiver.getInstance().findAndConnectWithVehicle(context, true);

                AppNavigator.getInstance().runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // If there is no pairing dashboard to pop back to, a resumed
                        // vehicle-selection screen is closed instead and the in-progress flag is
                        // cleared; a full-screen one is notified first.
                        if (!AppNavigator.getInstance().popToFragment(PairingDashboard.class))
                        {
                            BaseFragment fragment = AppNavigator.getInstance().getCurrentFragment();

                            if (fragment instanceof VehicleSelectionFragment && fragment.isResumed())
                            {
                                if (fragment.isFullScreen())
                                {
                                    fragment.onReturnedToForeground();
                                }
                                AppNavigator.getInstance().goBack();
                                AppUtils.setVehicleSelectionInProgress(false);
                            }
                        }
                    }
                });

            }
            catch (RuntimeException e)
            {
                // Logs a runtime failure in navigation or connecting; the preference changes above
                // have already been made.
                FileLogger.logError("OccupantRecognitionFragment", "RunTimeException while reverting to BT Pairing.", e);
            }

        }
        catch (Exception e)
        {
            FileLogger.logError("OccupantRecognitionFragment", "Exception while reverting to BT Pairing.", e);
        }
    }
}
