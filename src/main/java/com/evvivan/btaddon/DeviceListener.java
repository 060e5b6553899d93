package com.evvivan.btaddon;

import java.util.HashSet;

/**
 * Listener to notify status of device and BT Connection
 */
public interface DeviceListener {

    void onError(int errorCode);

    /**
     * Status arrives as a raw int; this interface defines no mapping of its values.
     */
    void onStatusChanged(int status);

    /**
     * Notify to application about all PIDS supported by vehicle.
     */
    void onPidsSupported(HashSet pids);

    void onDeviceFound(BTDevice device);

    void onScanStopped();

    void onDeviceConnected(BTDevice device);

    void onDeviceDisconnected(BTDevice device, boolean isUserRequest);

    void onDeviceError(BTDevice lastConnectedDevice, int reason);
}
