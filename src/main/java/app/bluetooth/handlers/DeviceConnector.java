/*
 * Connection contract: connect, send bytes and disconnect, each reporting success as a boolean.
 */
package app.bluetooth.handlers;

import com.evvivan.btaddon.BTDevice;

public interface DeviceConnector {
    boolean connect(BTDevice device);
    boolean sendData(byte[] data);
    boolean disconnect(BTDevice device, int reason, boolean isUserRequested);
}
