package com.evvivan.mopho.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.evvivan.mopho.MophoClient;
import com.evvivan.mopho.utilities.FileLogger;

/**
 * Receives the activity recognition results (MOPHO_ACTIVITY_RECOGNITION_ACTION) that Play
 * services sends to the trip engine's pending intent, and hands them to the engine.
 */
public class ActivityRecognitionReceiver extends BroadcastReceiver
{
    static final String ACTION = "MOPHO_ACTIVITY_RECOGNITION_ACTION";

    private static ActivityRecognitionReceiver instance;

    private final Context context;

    private boolean registered;

    private ActivityRecognitionReceiver(Context context)
    {
        this.context = context.getApplicationContext();
    }

    public static synchronized ActivityRecognitionReceiver getInstance(Context context)
    {
        if (instance == null) {
            instance = new ActivityRecognitionReceiver(context);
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
        FileLogger.debug("ActivityRecognitionReceiver", "onReceive " + intent);
        MophoClient.getInstance(context).onActivityRecognitionIntent(intent);
    }
}
