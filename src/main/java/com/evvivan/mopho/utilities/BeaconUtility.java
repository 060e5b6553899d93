/*
 * Counts beacon sightings during trip verification. setup zeroes the count of each configured
 * beacon and starts a BLE scan whose results go through countSighting; cleanup stops the scan. The
 * counts live in AppPreferences, keyed by beacon address, so they are still there after the scan
 * ends. Without LE support, setup broadcasts an error to the app instead of scanning.
 */
package com.evvivan.mopho.utilities;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import storage.AppPreferences;
import com.evvivan.mopho.MophoClient;

import java.util.Set;

/**
 * Scans for the trip's beacons while a trip started with beacon scanning is being verified: every
 * sighting of a beacon of KEY_SSE_BEACON_ID_SET adds one to the count stored under its address,
 * which the trip engine reads to pick the trip's beacon.
 */
public class BeaconUtility
{
    private static final String TAG = "BeaconUtility";

    private static BeaconUtility instance;

    /**
     * This is non-null only while a scan started by setup is running; cleanup uses it to stop that
     * scan.
     */
    private BluetoothLeScanner scanner;

    private final ScanCallback scanCallback = new ScanCallback()
    {
        @Override
        public void onScanResult(int callbackType, ScanResult result)
        {
            // Every result reaches countSighting, which ignores addresses outside the configured
            // set.
            countSighting(result.getDevice().getAddress());
        }

        @Override
        public void onScanFailed(int errorCode)
        {
            FileLogger.error(TAG, "Beacon scan failed " + errorCode);
        }
    };

    private BeaconUtility()
    {
    }

    public static synchronized BeaconUtility getInstance()
    {
        if (instance == null) {
            instance = new BeaconUtility();
        }
        return instance;
    }

    /**
     * The set is null when no beacons are configured; setup and countSighting both skip that case.
     */
    private static Set beaconIds()
    {
        return AppPreferences.getInstance().getStringSet("KEY_SSE_BEACON_ID_SET", null);
    }

    void countSighting(String address)
    {
        Set ids = beaconIds();
        if (ids != null && address != null && ids.contains(address)) {
            // For example, a second sighting of a configured address turns its stored 1 into 2.
            AppPreferences.getInstance().putInt(address, AppPreferences.getInstance().getInt(address, 0) + 1);
        }
    }

    /**
     * Clears the counts of the beacons and starts scanning.
     */
    public synchronized void setup()
    {
        // Zeroing the counts first means they cover only the scan that follows.
        Set ids = beaconIds();
        if (ids != null) {
            for (Object id : ids) {
                AppPreferences.getInstance().putInt((String) id, 0);
            }
        }
        Context context = MophoClient.getContext();
        BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        BluetoothAdapter adapter = manager == null ? null : manager.getAdapter();
        // Without LE support or an adapter, the app gets an error broadcast with code 4 and no
        // scan starts; the counts have already been zeroed.
        if (!context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE) || adapter == null) {
            Intent intent = new Intent("com.evvivan.mopho.broadcast");
            intent.putExtra("sse-title", "Error");
            intent.putExtra("sse-message", "Bluetooth LE is not supported on this device.");
            intent.putExtra("sse-error-code", 4);
            AppUtils.broadcastToSelf(context, intent);
            return;
        }
        try {
            // The platform returns a null scanner when Bluetooth is off; scanner then stays null,
            // so cleanup has nothing to stop.
            scanner = adapter.getBluetoothLeScanner();
            if (scanner != null) {
                scanner.startScan(scanCallback);
            }
        } catch (SecurityException exception) {
            FileLogger.error(TAG, "Beacon scan not permitted " + exception);
            scanner = null;
        }
    }

    /**
     * Stops scanning; the counts stay for the trip's verification.
     */
    public synchronized void cleanup()
    {
        if (scanner != null) {
            try {
                // A failed stop is only logged; the scanner is cleared anyway, so a later setup
                // starts from a clean state.
                scanner.stopScan(scanCallback);
            } catch (RuntimeException exception) {
                FileLogger.error(TAG, "Beacon scan stop failed " + exception);
            }
            scanner = null;
        }
    }
}
