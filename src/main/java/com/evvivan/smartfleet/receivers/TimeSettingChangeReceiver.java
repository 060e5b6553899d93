/*
 * Watches for system time and time-zone changes and asks CommunicationService for an immediate
 * sync so any time drift can be checked. One shared instance registers itself through register();
 * unregister() drops that instance, so the next getInstance() builds a fresh one with a new
 * timestamp. A time-zone change resyncs at once. A time change within 1,800 ms of the last handled
 * one is dropped.
 */
package com.evvivan.smartfleet.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

import app.AppNavigator;
import app.BaseApplication;

import com.evvivan.framework.communication.CommunicationService;
import com.evvivan.framework.util.FileLogger;
import com.evvivan.smartfleet.utility.AppUtils;

/**
 * Receiver receive the notification when user time setting is changed.
 */
public class TimeSettingChangeReceiver extends BroadcastReceiver {

    private static TimeSettingChangeReceiver instance;
    private boolean registered;
    // Time of the last handled change, used to ignore repeated notifications.
    private long lastTimeMillis;

    private TimeSettingChangeReceiver() {
        super();
        // Because the timestamp starts at construction, a time change arriving right after
        // creation can count as repeated.
        lastTimeMillis = System.currentTimeMillis();
    }

    public static synchronized TimeSettingChangeReceiver getInstance() {
        if (instance == null) {
            instance = new TimeSettingChangeReceiver();
        }

        return instance;
    }

    private void resyncTime() {
        // The sync is requested only while AppNavigator has a current fragment, but lastTimeMillis
        // is refreshed either way.
        if (AppNavigator.getInstance().getCurrentFragment() != null) {

            try {
                // schedule the sync to see if there is a drift in time or not?
                // if there is drift in time will request the new time.
                CommunicationService.getInstance().requestImmediateSync();
            } catch (Exception e) {
                FileLogger.error("TimeKeeper", "Handled Exception while listing for the time change.", e);
            }
        }

        lastTimeMillis = System.currentTimeMillis();
    }

    /**
     * Together with the registered flag, synchronized keeps a repeated or concurrent call from
     * unregistering twice.
     */
    public synchronized void unregister() {
        if (!registered) {
            return;
        }

        BaseApplication.getAppContext().unregisterReceiver(this);
        registered = false;
        instance = null;
    }

    /**
     * The registered flag makes a second call a no-op, so the receiver is added to the context
     * once.
     */
    public synchronized void register() {
        if (registered) {
            return;
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        BaseApplication.getAppContext().registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
        registered = true;

    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent == null || AppUtils.isBlankString(intent.getAction())) {
            return;
        }

        if (Intent.ACTION_TIMEZONE_CHANGED.equals(intent.getAction())) {
            FileLogger.debug("TimeKeeper", "Received TimeZone changed.");
            // we will process this notification immediately.
            resyncTime();
        } else if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            // abs is needed because a manual change can move the clock backwards, which would make
            // the raw difference negative.
            final long diff = Math.abs(System.currentTimeMillis() - lastTimeMillis);
            FileLogger.debug("TimeKeeper", "Received Time changed. " + diff);
            // 30 * 60 is 1,800 and is compared against milliseconds. A broadcast 500 ms after the
            // last handled one is dropped, while one after the clock is set back ten minutes gives
            // a diff far above the limit and resyncs. Dropped broadcasts also refresh the
            // timestamp, so a steady burst keeps being dropped.
            if (lastTimeMillis > 0 && diff <= 30 * 60) {
                FileLogger.debug("TimeKeeper", "Received the Time Change notification. Ignoring as it seems repeated.");
                lastTimeMillis = System.currentTimeMillis();
                return;
            }

            resyncTime();
        }
    }
}
