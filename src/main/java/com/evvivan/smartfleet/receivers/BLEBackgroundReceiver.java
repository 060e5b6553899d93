/*
 * Reacts to the results of a background BLE passive scan. It makes sure the database is ready,
 * drops unrelated or failed broadcasts, and walks the scan results for the first device that
 * BTDevice reports as Priratia or Danlaw while that vendor is in the supported list. On such a
 * match, for a fully set-up driver, it makes sure the background service is running. It then hands
 * over to the Bluetooth receiver to find and connect to the vehicle. At most one device is acted
 * on per broadcast, and every other outcome only logs.
 */
package com.evvivan.smartfleet.receivers;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.BaseApplication;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.framework.util.Logger;
import com.evvivan.framework.util.PermissionUtils;
import com.evvivan.smartfleet.EvvivanService;
import com.evvivan.smartfleet.DatabaseConfig;
import com.evvivan.smartfleet.R;
import com.evvivan.smartfleet.auth.UserManager;
import com.evvivan.smartfleet.utility.AppUtils;
import com.evvivan.smartfleet.utility.BluetoothUtils;
import com.evvivan.smartfleet.utility.DeviceVendor;
import com.evvivan.smartfleet.utility.UserType;

import java.util.ArrayList;
import java.util.List;

import no.nordicsemi.android.support.v18.scanner.ScanResult;

import database.DatabaseManager;

/**
 * Receiver class for getting BLE passive scan results.
 */
public class BLEBackgroundReceiver extends BroadcastReceiver
{
    private static final String TAG = "BLEBackgroundReceiver";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // initialise the database if it has not been set up yet.
        try {
            // A RuntimeException from getInstance is taken to mean the database is not initialised
            // yet, so it is initialised with the app's config before any later code in this
            // broadcast needs it.
            DatabaseManager.getInstance();
        }
        catch (RuntimeException e) {
            DatabaseManager.initialize(new DatabaseConfig());
        }

        if (intent == null || !"com.evvivan.btaddon.action.BACKGROUND_DEVICE_FOUND".equals(intent.getAction())) {
            return;
        }

        // A missing error extra reads as 0, so only a non-zero code reported with the scan counts
        // as a failure.
        int errorCode = intent.getIntExtra("android.bluetooth.le.extra.ERROR_CODE", 0);
        if (errorCode != 0) {
            Logger.error(TAG, "Error in starting Passive scan. Error code : " + errorCode);
            return;
        }

        ArrayList<ScanResult> results = intent.getParcelableArrayListExtra("android.bluetooth.le.extra.LIST_SCAN_RESULT");
        if (results == null || results.isEmpty()) {
            Logger.error(TAG, "No device found during passive scan.");
            return;
        }

        // BLUETOOTH_CONNECT and BLUETOOTH_SCAN are runtime permissions only from Android 12 (S),
        // so older versions skip the check.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.S || PermissionUtils.hasPermissions(Manifest.permission.BLUETOOTH_CONNECT,
                Manifest.permission.BLUETOOTH_SCAN)) {

            // Read once before the loop; a device counts only if its vendor is listed here, e.g. a
            // Danlaw unit is ignored when only PRIRATIA is supported.
            List<DeviceVendor> vendors = BluetoothUtils.getSupportedVendors();

            // there are devices.
            for (ScanResult result : results) {
                if (result == null) {
                    Logger.error(TAG, "Null ScanResult.");
                    continue;
                }

                // the device name can be missing; fall back to the name in the scan record.
                String name = result.getDevice().getName();
                if (AppUtils.isBlankString(name)) {
                    // Without a scan record there is no second source for the name, so the result
                    // is skipped.
                    if (result.getScanRecord() == null) {
                        continue;
                    }

                    name = result.getScanRecord().getDeviceName();
                    Logger.error(TAG, "Found a device. checking vendor support. : " + name);
                }

                // A name that is still blank after the fallback can't be classified, so the result
                // is skipped.
                if (AppUtils.isBlankString(name)) {
                    continue;
                }

                // At this stage, we can check if the found device is something that we are looking for.
                BTDevice btDev = new BTDevice(name, result.getDevice());

                if ((btDev.isPriratia() && vendors.contains(DeviceVendor.PRIRATIA)) || (btDev.isDanlaw() && vendors.contains(DeviceVendor.DANLAW))) {
                    // make sure this is a validated driver user before processing.
                    if (UserManager.getUserRole() != UserType.DRIVER || !UserManager.hasValidSession() || !UserManager.hasEulaAccepted() || !UserManager
                            .isUserConfirmed() || !UserManager.isFirstSetupDone()) {
                        Logger.error(TAG, "Either not valid user or logging not complete.");
                        return;
                    }

                    // make sure that the evvivan service is running.
                    if (EvvivanService.instance == null) {
                        Intent startIntent = new Intent(BaseApplication.getAppContext(), EvvivanService.class);
                        // Before Android 8 (O) a plain startService is used; from O onwards the
                        // service is started with startForegroundService.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                            BaseApplication.getAppContext().startService(startIntent);
                        }
                        else {
                            // request the battery optimization exemption first.
                            if (!PermissionUtils.isIgnoringBatteryOptimizations()) {
                                // Without a battery optimisation exemption, the permission request
                                // is made instead. The service is not started and no active scan
                                // runs for this broadcast.
                                PermissionUtils
                                        .requestPermission(10005, -1, null,
                                                R.string.battery_optimization_permission);
                                return;
                            }
                            else {
                                BaseApplication.getAppContext().startForegroundService(startIntent);
                            }
                        }
                    }

                    Logger.error(TAG, "Device found going to start active scan.");
                    // Only the first matching result leads to the active scan; the return below
                    // stops the loop.
                    BluetoothReceiver.getInstance().findAndConnectWithVehicle(context, false);
                    return;
                }
            }
        }
        else {
            Logger.error(TAG, "Bluetooth Permissions are missing. Aborting further processing.");
        }
        // Reached when no result matched and also after the missing-permission branch, so this
        // message is logged in both cases.
        Logger.error(TAG, "No device found during passive scan post filtering.");
    }
}
