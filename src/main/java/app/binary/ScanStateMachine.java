package app.binary;

import android.bluetooth.BluetoothDevice;

import app.bluetooth.handlers.DeviceConnector;
import app.telematics2.ConnectionState;

/**
 * The add-on's connection state, shared by the scanner and the device handlers. BluetoothManager
 * implements the callbacks: which devices a scan accepts, the live connector, and what a new
 * state releases.
 */
public abstract class ScanStateMachine {

    public abstract void onDeviceFound(String deviceName, BluetoothDevice device);

    public abstract DeviceConnector getConnector();

    public abstract void onStateChanged(ConnectionState newState);

    public void setState(ConnectionState state) {
        onStateChanged(state);
    }

    /**
     * A device linked at ACL level while a scan runs is treated as found by the scan.
     */
    public void onAclDeviceDetected(String deviceName, BluetoothDevice device) {
        onDeviceFound(deviceName, device);
    }
}
