package com.evvivan.mopho.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.evvivan.mopho.MophoClient;
import com.evvivan.mopho.utilities.FileLogger;

/**
 * Registers for one action whose results Play services sends to the trip engine's pending
 * intent, and hands each result to the engine.
 */
abstract class EngineIntentReceiver extends BroadcastReceiver
{
    private final Context context;

    private final String action;

    private boolean registered;

    EngineIntentReceiver(Context context, String action)
    {
        this.context = context.getApplicationContext();
        this.action = action;
    }

    public synchronized void register()
    {
        if (!registered) {
            // Play services sends the results, so the receiver is exported.
            IntentFilter filter = new IntentFilter(action);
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
        FileLogger.debug(getClass().getSimpleName(), "onReceive " + intent);
        handOn(MophoClient.getInstance(context), intent);
    }

    abstract void handOn(MophoClient engine, Intent intent);
}
