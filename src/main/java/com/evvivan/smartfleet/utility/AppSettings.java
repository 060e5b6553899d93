/*
 * Abstract typed access to key-value settings, where each getter takes a default for a missing
 * key. getInstance returns the SettingsCache instance, so callers depend only on this type.
 */
package com.evvivan.smartfleet.utility;

/**
 * The server-provided settings under the name most screens use; {@link SettingsCache} holds them.
 */
public abstract class AppSettings {

    public static AppSettings getInstance() {
        return SettingsCache.getInstance();
    }

    public abstract void clear();

    public abstract boolean getBoolean(String key, boolean defValue);

    public abstract double getDouble(String key, double defValue);

    public abstract int getInt(String key, int defValue);

    public abstract long getLong(String key, long defValue);

    public abstract String getString(String key, String defValue);

    public abstract void setBoolean(String key, boolean value);

    public abstract void setString(String key, String value);
}
