/*
 * A lazily created, process-wide singleton wraps one private SharedPreferences file and reads,
 * writes or removes long values by key.
 */
package app.binary;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Values the Bluetooth add-on keeps across runs (the data transfer counters), in a preference file
 * of its own.
 */
public final class SettingsStore {

    private static SettingsStore instance;

    private final SharedPreferences preferences;

    private SettingsStore(Context context) {
        preferences = context.getApplicationContext().getSharedPreferences("btaddon_settings", Context.MODE_PRIVATE);
    }

    /**
     * Synchronized so two first callers cannot build two instances; only the first caller's
     * context is used.
     */
    public static synchronized SettingsStore getInstance(Context context) {
        if (instance == null) {
            instance = new SettingsStore(context);
        }
        return instance;
    }

    public long getLong(String key, long defaultValue) {
        return preferences.getLong(key, defaultValue);
    }

    public void putLong(String key, long value) {
        // apply updates memory at once but writes to disk asynchronously.
        preferences.edit().putLong(key, value).apply();
    }

    public void remove(String key) {
        preferences.edit().remove(key).apply();
    }
}
