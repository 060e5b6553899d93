package com.evvivan.mopho.receivers;

import android.content.Context;
import android.content.Intent;

import com.evvivan.mopho.MophoClient;

/**
 * Receives the activity transition results (MOPHO_ACTIVITY_TRANSITION_ACTION) that Play
 * services sends to the trip engine's pending intent, and hands them to the engine.
 */
public class ActivityTransitionReceiver extends EngineIntentReceiver
{
    static final String ACTION = "MOPHO_ACTIVITY_TRANSITION_ACTION";

    private static ActivityTransitionReceiver instance;

    private ActivityTransitionReceiver(Context context)
    {
        super(context, ACTION);
    }

    public static synchronized ActivityTransitionReceiver getInstance(Context context)
    {
        if (instance == null) {
            instance = new ActivityTransitionReceiver(context);
        }
        return instance;
    }

    @Override
    void handOn(MophoClient engine, Intent intent)
    {
        engine.onActivityTransitionIntent(intent);
    }
}
