package com.evvivan.mopho.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.net.ConnectivityManager;

import com.evvivan.framework.util.AppPreferences;
import com.evvivan.mopho.MophoClient;
import com.evvivan.mopho.utilities.AppUtils;
import com.evvivan.mopho.utilities.FileLogger;

/**
 * Retries a trip upload that could not run for want of a network once the network is back.
 */
public class MophoConnectivityReceiver extends BroadcastReceiver
{
    private static MophoConnectivityReceiver instance;

    private final Context context;

    private boolean registered;

    private MophoConnectivityReceiver(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized MophoConnectivityReceiver getInstance(Context context)
    {
        if (instance == null) {
            instance = new MophoConnectivityReceiver(context);
        }
        return instance;
    }

    public synchronized void register()
    {
        if (!registered) {
            IntentFilter filter = new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(this, filter);
            }
            registered = true;
        }
    }

    public synchronized void cleanup()
    {
        if (registered) {
            context.unregisterReceiver(this);
            registered = false;
        }
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (AppUtils.isNetworkAvailable(context)
                && AppPreferences.getInstance().getBoolean("KEY_TRIP_UPLOAD_ROUTINE_IS_PENDING", false)) {
            FileLogger.debug("MophoConnectivityReceiver", "network back, uploading pending trip events");
            MophoClient.getInstance(context).tripUploadRoutine(System.currentTimeMillis(), true);
        }
    }
}
