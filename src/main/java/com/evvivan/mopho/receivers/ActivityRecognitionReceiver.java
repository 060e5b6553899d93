package com.evvivan.mopho.receivers;

import android.content.Context;
import android.content.Intent;

import com.evvivan.mopho.MophoClient;

/**
 * Receives the activity recognition results (MOPHO_ACTIVITY_RECOGNITION_ACTION) that Play
 * services sends to the trip engine's pending intent, and hands them to the engine.
 */
public class ActivityRecognitionReceiver extends EngineIntentReceiver
{
    static final String ACTION = "MOPHO_ACTIVITY_RECOGNITION_ACTION";

    private static ActivityRecognitionReceiver instance;

    private ActivityRecognitionReceiver(Context context)
    {
        super(context, ACTION);
    }

    public static synchronized ActivityRecognitionReceiver getInstance(Context context)
    {
        if (instance == null) {
            instance = new ActivityRecognitionReceiver(context);
        }
        return instance;
    }

    @Override
    void handOn(MophoClient engine, Intent intent)
    {
        engine.onActivityRecognitionIntent(intent);
    }
}
