/*
 * Keeps the user preference rows from the database in an in-memory map behind a lazily created
 * singleton. Typed reads are served from the map, and each write goes to both the table and the
 * map. Each access to the map or the table happens under the lock on the class object.
 */
package com.evvivan.smartfleet.utility;

import com.evvivan.smartfleet.dbobjects.UserPreference;

import java.util.ArrayList;
import java.util.HashMap;

import database.DatabaseManager;

public class SettingsCache extends AppSettings {

    private static SettingsCache instance;
    /**
     * Static, so it outlives any one instance; the constructor replaces it with a new map and
     * reloads it from the database.
     */
    private static HashMap cache;

    private SettingsCache() {
        cache = new HashMap();

        load();
    }

    public static synchronized SettingsCache getInstance() {
        if (instance == null) {
            instance = new SettingsCache();
        }

        return instance;
    }

    /**
     * True for "true" in any case, for "1", or for "YES" in any case. Everything else is false,
     * for example "0" or "yes " with a trailing space.
     */
    private boolean parseBoolean(String value) {
        return !Utils.isBlankString(value)
                &&
                ("true".equalsIgnoreCase(value)
                        || "1".equals(value))
                || "YES".equalsIgnoreCase(value);

    }

    /**
     * Deletes every stored preference and drops the singleton, so the next getInstance builds a
     * fresh, empty cache.
     */
    public void clear() {
        synchronized (SettingsCache.class) {
            // Clear the stored and cached data
            DatabaseManager.getDao().delete(UserPreference.class, null);
            cache.clear();

            instance = null;
        }
    }

    public void remove(String key) {
        // Escape quotes so the key cannot alter the where clause
        String safeKey = key == null ? null : key.replace("'", "''");
        synchronized (SettingsCache.class) {
            DatabaseManager.getDao().delete(UserPreference.class, "KEY='" + safeKey + "'");

            cache.remove(key);
        }
    }

    /**
     * A missing key or unparsable text returns defValue, because the parse exception is caught;
     * for example, "abc" gives defValue.
     */
    public double getDouble(String key, double defValue) {
        try {
            String stringValue = getString(key, null);

            return Double.parseDouble(stringValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    /**
     * "12.5" also gives defValue here, since parseInt accepts only whole numbers.
     */
    public int getInt(String key, int defValue) {
        try {
            String stringValue = getString(key, null);

            return Integer.parseInt(stringValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public long getLong(String key, long defValue) {
        try {
            String stringValue = getString(key, null);

            return Long.parseLong(stringValue);
        } catch (Exception e) {
            return defValue;
        }
    }

    public String getString(String key, String defValue) {
        String value;
        synchronized (SettingsCache.class) {
            value = (String) cache.get(key);
        }

        return value != null ? value : defValue;
    }

    /**
     * Unlike the numeric getters, a stored value that is not recognized, such as "no", returns
     * false rather than defValue.
     */
    public boolean getBoolean(String key, boolean defValue) {
        String stringValue = getString(key, null);

        if (stringValue == null) {
            return defValue;
        }

        return parseBoolean(stringValue);
    }

    /**
     * Replaces the map contents with the rows of the table. It runs from the constructor and from
     * reload.
     */
    public void load() {
        synchronized (SettingsCache.class) {
            ArrayList<UserPreference> UserPreferenceArr = DatabaseManager.getDao().query(UserPreference.class, null);

            cache.clear();
            for (UserPreference preference : UserPreferenceArr) {
                cache.put(preference.getKey(), preference.getValue());
            }
        }
    }

    /**
     * A null value deletes the key instead of storing it. Otherwise the database row is saved
     * before the map is updated, both inside the same lock.
     */
    public void setString(String key, String value) {
        if (value == null) {
            remove(key);
        } else {
            synchronized (SettingsCache.class) {
                DatabaseManager.getDao().save(new UserPreference(key, value));
                cache.put(key, value);
            }
        }
    }

    /**
     * Stores "true" or "false", which parseBoolean reads back correctly.
     */
    public void setBoolean(String key, boolean value) {
        setString(key, Boolean.toString(value));
    }

    public void putBoolean(String key, boolean value) {
        setBoolean(key, value);
    }

    public void reload() {
        load();
    }
}
