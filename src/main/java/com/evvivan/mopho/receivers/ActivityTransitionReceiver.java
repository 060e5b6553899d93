package com.evvivan.mopho.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.evvivan.mopho.MophoClient;
import com.evvivan.mopho.utilities.FileLogger;

/**
 * Receives the activity transition results (MOPHO_ACTIVITY_TRANSITION_ACTION) that Play
 * services sends to the trip engine's pending intent, and hands them to the engine.
 */
public class ActivityTransitionReceiver extends BroadcastReceiver
{
    static final String ACTION = "MOPHO_ACTIVITY_TRANSITION_ACTION";

    private static ActivityTransitionReceiver instance;

    private final Context context;

    private boolean registered;

    private ActivityTransitionReceiver(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivityTransitionReceiver getInstance(Context context)
    {
        if (instance == null) {
            instance = new ActivityTransitionReceiver(context);
        }
        return instance;
    }

    public synchronized void register()
    {
        if (!registered) {
            // Play services sends the results, so the receiver is exported.
            IntentFilter filter = new IntentFilter(ACTION);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, Context.RECEIVER_EXPORTED);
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
        FileLogger.debug("ActivityTransitionReceiver", "onReceive " + intent);
        MophoClient.getInstance(context).onActivityTransitionIntent(intent);
    }
}
