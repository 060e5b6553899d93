/*
 * Listens for connectivity changes and starts a pending trip upload once a network is available.
 * When no upload is pending, it does nothing.
 */
package com.evvivan.mopho.receivers;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import storage.AppPreferences;
import com.evvivan.mopho.MophoClient;
import com.evvivan.mopho.utilities.AppUtils;
import com.evvivan.mopho.utilities.FileLogger;

/**
 * Retries a trip upload that could not run for want of a network once the network is back.
 */
public class MophoConnectivityReceiver extends EngineIntentReceiver
{
    private static MophoConnectivityReceiver instance;

    private MophoConnectivityReceiver(Context context)
    {
        // Because the receiver is registered as not exported, only the system and this app can
        // deliver the broadcast.
        super(context, ConnectivityManager.CONNECTIVITY_ACTION, Context.RECEIVER_NOT_EXPORTED);
    }

    public static synchronized MophoConnectivityReceiver getInstance(Context context)
    {
        if (instance == null) {
            instance = new MophoConnectivityReceiver(context);
        }
        return instance;
    }

    @Override
    void handOn(MophoClient engine, Intent intent)
    {
        // A change may report that the network was lost, so availability is checked again. The
        // upper bound is now, which covers events stored while offline.
        if (AppUtils.isNetworkAvailable(context)
                && AppPreferences.getInstance().getBoolean("KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", false)) {
            FileLogger.debug("MophoConnectivityReceiver", "network back, uploading pending trip events");
            engine.tripUploadRoutine(System.currentTimeMillis(), true);
        }
    }
}
