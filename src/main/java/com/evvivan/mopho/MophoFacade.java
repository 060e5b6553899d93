package com.evvivan.mopho;

import android.app.Activity;
import android.content.Context;

import storage.AppPreferences;

/**
 * The app-facing entry to mopho trip detection, over the trip engine (MophoClient). The trip state
 * and the speeding threshold are read from AppPreferences, where the engine keeps them.
 */
public class MophoFacade
{
    private static MophoFacade instance;

    private final Context appContext;

    private MophoFacade(Context context)
    {
        appContext = context.getApplicationContext();
    }

    public static synchronized MophoFacade getInstance(Context context)
    {
        if (instance == null) {
            instance = new MophoFacade(context);
        }
        return instance;
    }

    public static boolean isInitialized()
    {
        return MophoClient.isInitialized();
    }

    /**
     * A trip is active while the device is driving and the trip has been verified: by beacon for
     * trips started with beacon scanning on, by movement otherwise.
     */
    public boolean isTripActive()
    {
        AppPreferences prefs = AppPreferences.getInstance();
        if (!prefs.getBoolean("KEY_IS_DRIVING", false)) {
            return false;
        }
        if (prefs.getBoolean("KEY_LATEST_TRIP_START_IS_BEACON_SCAN_ENABLED", false)) {
            return prefs.getBoolean("KEY_IS_BEACON_VERIFIED_TRIP", false);
        }
        return prefs.getBoolean("KEY_IS_VERIFIED_TRIP", false);
    }

    /**
     * The speeding threshold in metres per second.
     */
    public float getSpeedThreshold()
    {
        return AppPreferences.getInstance().getFloat("KEY_SPEEDING_THRESHOLD_MPS", 29.06F);
    }

    /**
     * Shares the trip database and the trip logs, addressed to the given email.
     */
    public void sendTripData(Activity activity, String email)
    {
        MophoClient.getInstance(appContext).sendPendingData(activity != null ? activity : appContext, email);
    }
}
