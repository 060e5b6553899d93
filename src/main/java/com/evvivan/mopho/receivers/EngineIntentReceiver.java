package com.evvivan.mopho.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import com.evvivan.mopho.MophoClient;
import com.evvivan.mopho.utilities.FileLogger;

/**
 * Registers for one action and hands each broadcast to the trip engine: the results Play services
 * sends to the trip engine's pending intent (sent as this app, so not exported), or a system broadcast
 * (not exported).
 */
abstract class EngineIntentReceiver extends BroadcastReceiver
{
    final Context context;

    private final String action;

    private final int exported;

    private boolean registered;

    EngineIntentReceiver(Context context, String action)
    {
        this(context, action, Context.RECEIVER_NOT_EXPORTED);
    }

    EngineIntentReceiver(Context context, String action, int exported)
    {
        this.context = context.getApplicationContext();
        this.action = action;
        this.exported = exported;
    }

    public synchronized void register()
    {
        if (!registered) {
            IntentFilter filter = new IntentFilter(action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(this, filter, exported);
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
