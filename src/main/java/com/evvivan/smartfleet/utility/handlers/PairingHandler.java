package com.evvivan.smartfleet.utility.handlers;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.BaseApplication;

/**
 * Which OBD device (by serial number) each user is paired with, and the last speed and odometer
 * read from the paired vehicle. The pairing is kept across restarts; the device a user was
 * connected to when logging out is kept apart and becomes the pairing again at the next login.
 */
public final class PairingHandler {

    private static final String PREFS = "pairing_state";
    private static final String PAIRED = "paired.";
    private static final String LAST_DEVICE = "last.";

    private static final Map<String, Reading> readings = new ConcurrentHashMap<>();

    private PairingHandler() {
    }

    private static SharedPreferences prefs() {
        return BaseApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    /** The user is now paired with the device. */
    public static void pair(String userId, String serialNumber) {
        if (userId == null || serialNumber == null) {
            return;
        }
        prefs().edit().putString(PAIRED + userId, serialNumber).apply();
    }

    public static void registerVehicle(String userId, String serialNumber) {
        pair(userId, serialNumber);
    }

    public static void setTrackee(String userId, String serialNumber) {
        pair(userId, serialNumber);
    }

    public static void startPairing(String userId, String serialNumber) {
        pair(userId, serialNumber);
    }

    public static void handlePair(String userId, String serialNumber) {
        pair(userId, serialNumber);
    }

    /**
     * Ends the user's pairing with the device; a pairing with another device stays. A null device
     * ends any pairing of the user.
     */
    public static void unpair(String userId, String serialNumber) {
        if (userId == null) {
            return;
        }
        String paired = prefs().getString(PAIRED + userId, null);
        if (serialNumber == null || serialNumber.equals(paired)) {
            clearPairing(userId);
        }
    }

    public static void unregisterVehicle(String userId, String serialNumber) {
        unpair(userId, serialNumber);
    }

    public static void onVehicleUnpaired(String userId, String deviceId) {
        unpair(userId, deviceId);
    }

    public static void clearPairing(String userId) {
        if (userId == null) {
            return;
        }
        prefs().edit().remove(PAIRED + userId).apply();
        readings.clear();
    }

    /** Keeps the device the user was connected to when logging out. */
    public static void savePairedDevice(String userId, String serialNumber) {
        if (userId == null || serialNumber == null) {
            return;
        }
        prefs().edit().putString(LAST_DEVICE + userId, serialNumber).apply();
    }

    /** At login the device kept at logout becomes the user's pairing unless one is already set. */
    public static void onLogin(String userId) {
        if (userId == null) {
            return;
        }
        SharedPreferences prefs = prefs();
        String last = prefs.getString(LAST_DEVICE + userId, null);
        if (last != null && prefs.getString(PAIRED + userId, null) == null) {
            prefs.edit().putString(PAIRED + userId, last).remove(LAST_DEVICE + userId).apply();
        }
    }

    public static void recordSpeed(String userName, String vehicleName, double speed) {
        reading(userName, vehicleName).speed = speed;
    }

    public static void recordOdometer(String userName, String vehicleName, Double odometer) {
        if (odometer != null) {
            reading(userName, vehicleName).odometer = odometer;
        }
    }

    private static Reading reading(String userName, String vehicleName) {
        String key = userName + '|' + vehicleName;
        Reading reading = readings.get(key);
        if (reading == null) {
            reading = new Reading();
            readings.put(key, reading);
        }
        return reading;
    }

    private static final class Reading {
        volatile double speed = -1;
        volatile double odometer = -1;
    }
}
