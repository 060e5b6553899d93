/*
 * A singleton wrapper over one private SharedPreferences file, opened with the application context
 * from BaseApplication. Each getter returns its default when the key is absent. Each put and clear
 * is applied asynchronously.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import app.BaseApplication;

import java.util.Set;

/**
 * The trip engine's own key-value store (trip state, device id, thresholds), in its own
 * preferences file: clearing it ends the engine's state and leaves the app's preferences alone.
 */
public class AppPreferences
{
    /**
     * This file is separate from the app's default preferences, so clear() removes only the keys
     * stored here.
     */
    private static final String PREFS_NAME = "mopho_preferences";

    private static AppPreferences instance;

    private final Context context;

    private final SharedPreferences prefs;

    private AppPreferences(Context context)
    {
        this.context = context;
        prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized AppPreferences getInstance()
    {
        // When getAppContext returns null, an existing instance is kept rather than replaced.
        Context context = BaseApplication.getAppContext();
        // A new application context (a new process, or a test's) gets a new instance.
        if (instance == null || (context != null && instance.context != context)) {
            instance = new AppPreferences(context);
        }
        return instance;
    }

    public boolean getBoolean(String key, boolean defValue)
    {
        // Like every getter here, this throws ClassCastException if the key was stored under
        // another type.
        return prefs.getBoolean(key, defValue);
    }

    public int getInt(String key, int defValue)
    {
        return prefs.getInt(key, defValue);
    }

    public long getLong(String key, long defValue)
    {
        return prefs.getLong(key, defValue);
    }

    public float getFloat(String key, float defValue)
    {
        return prefs.getFloat(key, defValue);
    }

    public String getString(String key, String defValue)
    {
        return prefs.getString(key, defValue);
    }

    public Set<String> getStringSet(String key, Set<String> defValue)
    {
        // The returned set must not be modified; copy it before changing it.
        return prefs.getStringSet(key, defValue);
    }

    public void putBoolean(String key, boolean value)
    {
        // apply() updates the in-memory values at once, so a following get sees the new value. The
        // file is written in the background, and a write failure is not reported.
        prefs.edit().putBoolean(key, value).apply();
    }

    public void putInt(String key, int value)
    {
        prefs.edit().putInt(key, value).apply();
    }

    public void putLong(String key, long value)
    {
        prefs.edit().putLong(key, value).apply();
    }

    public void putFloat(String key, float value)
    {
        prefs.edit().putFloat(key, value).apply();
    }

    public void putString(String key, String value)
    {
        prefs.edit().putString(key, value).apply();
    }

    public void clear()
    {
        // Removes every key in this file and no others.
        prefs.edit().clear().apply();
    }
}
