/*
 * Runs a GATT connection for one device as a chain of callbacks. connect schedules connectGatt on
 * the main looper, and GattCallback then discovers the service, finds the write characteristic,
 * writes the auth characteristic when the profile names one, enables notifications on the receive
 * characteristic and requests a 512-byte MTU. Setup completes only on a successful MTU change,
 * which stops the watchdog and calls onGattReady; failing steps report through onConnectionFailed.
 * Notifications from the receive characteristic go to the ParserManager queue, and sendData writes
 * to the write characteristic. The gatt, service and write characteristic are shared by caller
 * threads and callbacks, and cleanupGatt clears all three.
 */
package app.bluetooth.handlers;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.btaddon.DeviceType;

import app.binary.BleLog;
import app.binary.BleUtils;
import app.binary.ScanStateMachine;
import app.bluetooth.parser.ParserManager;
import app.telematics2.ConnectionState;

import java.util.List;
import java.util.UUID;

public abstract class BleHandler extends AbstractBluetoothHandler{

    /**
     * Set by the delayed connect task and cleared only by cleanupGatt; sendData and
     * disconnectInternal treat it as the sign that a link exists.
     */
    private BluetoothGatt gatt;

    /**
     * Standard client characteristic configuration descriptor.
     */
    private static final UUID CLIENT_CONFIG_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    /**
     * Serialises connect, sendData and cleanupGatt, so a 400 ms wait in sendData also holds back
     * the other two.
     */
    private final Object lock = new Object();
    private GattCallback gattCallback = null;
    private BluetoothGattCharacteristic writeCharacteristic;
    private BluetoothGattService gattService;
    /**
     * Time of the last completed close, or -1 before any; connect refuses new attempts for 20500
     * ms after it.
     */
    private long lastDisconnectTime = -1;
    /**
     * Carries isUserRequest from disconnectInternal to the disconnect callback, which reports it
     * and then resets it to false.
     */
    private boolean userRequested;
    /**
     * Bound to the main looper, so the delayed connect task runs on the main thread.
     */
    private final Handler handler;

    public BleHandler(Context context, BtConfig config, DeviceType deviceType,
                      ScanStateMachine stateMachine){
        super(context, config, deviceType, stateMachine);
        handler = new Handler(context.getMainLooper());
    }

    /**
     * Close the Gatt connection.
     */
    private void cleanupGatt(){

        // gatt is nulled in finally, so the handle is dropped even if disconnect or close throws;
        // the timestamp is set only when both return normally.
        synchronized(lock){

            BleLog.debug("BLEHandler", "cleanupGatt called.");
            gattService = null;
            if(null != gatt) {
                try {
                    gatt.disconnect();
                    gatt.close();
                    lastDisconnectTime = System.currentTimeMillis();
                }
                catch(Exception e){
                    BleLog.error("BLEHandler", "Error while cleaning up Gatt.", e);
                }
                finally{
                    gatt = null;
                }
            }
            writeCharacteristic = null;
        }
    }

    /**
     * Returns true once the attempt is scheduled, not when the link is up; the outcome arrives
     * later through onGattReady or onConnectionFailed.
     */
    @Override
    public boolean connect(final BTDevice device) {

        synchronized(lock) {

            if (null == device || null == device.getBluetoothDevice()){
                return false;
            }

            // Already connected to this device.
            if (isConnected()
                    && device.equals(this.device) && null != gatt){
                return true;
            }

            // Example: a close at time t followed by connect at t+5000 gives 5000 < 20500, so the
            // attempt fails with -9 and returns false; at t+21000 it goes ahead.
            if (lastDisconnectTime > 0 && System.currentTimeMillis() - lastDisconnectTime < 20500) {
                BleLog.info("BLEHandler", "BLE disconnect wait time of 20 sec is not over yet. Please try again later. Time remaining(ms) : " +
                        (System.currentTimeMillis() - lastDisconnectTime));

                onConnectionFailed(-9);
                return false;
            }

            // State and device are set at once, before the delayed task runs; any old watchdog is
            // stopped so it cannot fail this new attempt.
            stateMachine.setState(ConnectionState.CONNECTING);
            cancelWatchDog();

            this.device = device;

            //After disconnect we need sometime to reconnect, so wait for 200ms and then reconnect.
            handler.postDelayed(new Runnable() {

                @Override
                public void run() {

                    try {

                        // Closes any earlier gatt before opening a new one; if one was still open,
                        // this also restarts the 20500 ms wait.
                        cleanupGatt();
                        // One callback instance is kept for the life of the handler and shared by
                        // every connection.
                        if (null == gattCallback) {
                            gattCallback = new GattCallback();
                        }

                        // The watchdog timeout comes from the profile's poll interval and counts
                        // from here, so discovery, notification setup and the MTU exchange must
                        // all finish within it.
                        startWatchDog(profile.getPollInterval());

                        // Connect over the LE transport (2).
                        gatt = device.getBluetoothDevice().connectGatt(context, false, gattCallback, 2);

                        BleLog.debug("BLEHandler" , "Connection request started.");
                    }
                    catch (Exception e) {
                        BleLog.error("BLEHandler", "Error trying to connect.", e);
                        // Any exception in the task, including one from cleanupGatt or
                        // startWatchDog, fails the attempt with -6.
                        onConnectionFailed(-6);
                    }
                }
            }, 200);

            return true;
        }
    }

    /**
     * Needs both a gatt and a write characteristic, which exist only after service discovery. The
     * result is whether the platform accepted the write; because the write type is set to
     * no-response, the device sends no acknowledgement.
     */
    @Override
    public boolean sendData(byte[] data){

        synchronized(lock) {

            if (null == gatt) {
                BleLog.info("BLEHandler", "Not connected to Gatt Server.");
                return false;
            }

            if(null == writeCharacteristic){
                BleLog.info("BLEHandler", "Data Send Characteristic still not found.");
                return false;
            }

            try {
                // Every write waits 400 ms while holding the lock, so writes are spaced at least
                // that far apart and connect or cleanup calls wait behind them; an interrupt only
                // shortens the wait.
                Thread.sleep(400);
            } catch (Exception ex) {
                // not to worry.
            }

            // The bytes are decoded with the platform default charset for the log line only.
            BleLog.debug("BLEHandler", "Data written to device : " + new String(data));

            writeCharacteristic.setValue(data);
            return gatt.writeCharacteristic(writeCharacteristic);
        }
    }

    @Override
    protected void closeConnection() {
        cleanupGatt();
    }

    /**
     * Does nothing unless connected with a live gatt. The transport is closed first, then
     * onDisconnected reports the drop with the caller's flag and reason.
     */
    @Override
    public void disconnectInternal(boolean isUserRequest, int reason){

        if(isConnected() && gatt != null) {
            this.userRequested = isUserRequest;

            closeConnection();

            BleLog.debug("BLEHandler", "Disconnected from device.");
            onDisconnected(isUserRequest, reason);
        }
    }

    @Override
    protected void release() {
        closeConnection();
    }

    /**
     * Called from onMtuChanged once setup is complete, on the thread delivering GATT callbacks;
     * from then on sendData has a characteristic to write to, if the profile names one.
     */
    abstract void onGattReady(BluetoothDevice device);

    /**
     * Each setup step starts from the previous step's callback, so the order of discovery, auth
     * write, descriptor write and MTU request is kept by the platform callbacks rather than by
     * waiting.
     */
    private class GattCallback extends BluetoothGattCallback{

        /**
         * Enables local notification on the receive characteristic, then writes
         * ENABLE_NOTIFICATION_VALUE to its client configuration descriptor. In that case the MTU
         * request follows from onDescriptorWrite; without that descriptor it is made here directly.
         */
        private void enableNotifications(BluetoothGatt gatt){

            // Enable notification for data
            if(null != profile.getHandler(deviceType).getReceiveCharUuid()) {
                BluetoothGattCharacteristic replyCharacteristics = gattService.getCharacteristic(
                        profile.getHandler(deviceType).getReceiveCharUuid());

                if (null != replyCharacteristics) {

                    BleLog.info("BLEHandler", "Found the receive Characteristic. Going to enable notification.");
                    // The local result is only logged; a false return does not stop setup.
                    boolean b = gatt.setCharacteristicNotification(replyCharacteristics, true);
                    BleLog.info("BLEHandler", "Transmit Characteristic. Notification enabled : " + b);

                    List<BluetoothGattDescriptor> descriptors = replyCharacteristics.getDescriptors();

                    // The client configuration descriptor is written only when the characteristic
                    // has one. The loop writes the first match and stops, whether or not that
                    // write was accepted.
                    if (null != descriptors && null != replyCharacteristics.getDescriptor(CLIENT_CONFIG_UUID)) {
                        for (BluetoothGattDescriptor descriptor : descriptors) {
                            if (!CLIENT_CONFIG_UUID.equals(descriptor.getUuid())) {
                                continue;
                            }
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);

                            b = gatt.writeDescriptor(descriptor);
                            if (!b) {
                                BleLog.info("BLEHandler", "Couldn't write descriptor to enable notification.");
                                onConnectionFailed(-6);
                            }
                            break;
                        }
                    } else {
                        BleLog.info("BLEHandler", "Descriptor is empty. Request MTU change.");
                        // With no descriptor write to wait for, onDescriptorWrite will not follow,
                        // so the MTU request is made straight away.
                        b = gatt.requestMtu(512);
                        if (!b) {
                            BleLog.info("BLEHandler", "Couldn't request MTU.");
                            onConnectionFailed(-6);
                        }
                    }
                } else {
                    BleLog.info("BLEHandler", "Data receive Characteristic not found.");
                    onConnectionFailed(-6);
                }
            }
            else {

                BleLog.info("BLEHandler", "Receive char UUID is not present in profile. Request MTU change.");
                // A profile without a receive UUID skips notifications and goes straight to the
                // MTU request, so onCharacteristicChanged will queue nothing for parsing.
                boolean result = gatt.requestMtu(512);
                if (!result) {
                    BleLog.info("BLEHandler", "Couldn't request MTU.");
                    onConnectionFailed(-6);
                }
            }
        }

        /**
         * Only notifications from the receive characteristic are queued for parsing, with the raw
         * bytes passed on unchanged; any other characteristic is just logged.
         */
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic) {

            if(null != characteristic &&
                    null != profile.getHandler(deviceType).getReceiveCharUuid() &&
                    characteristic.getUuid().equals(profile.getHandler(deviceType).getReceiveCharUuid()) ) {

                byte[] characteristicData = characteristic.getValue();

                BleLog.debug("BLEHandler", "Data received from device : " + new String(characteristicData));
                ParserManager.getInstance().enqueue(characteristicData);
            }
            else{
                BleLog.debug("BLEHandler", "onCharacteristicChanged non transmitting : " + characteristic);
            }
        }

        /**
         * Only writes to the auth characteristic matter; callbacks for data writes from sendData
         * fall through with nothing done. A successful auth write moves setup on to
         * enableNotifications.
         */
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic
                characteristic, int status){

            if(null != profile.getHandler(deviceType).getAuthCharUuid() &&
                    characteristic.getUuid().equals(profile.getHandler(deviceType).getAuthCharUuid())){
                BleLog.info("BLEHandler", "Result of auth char write : " + status);

                // We've written the auth char, enable notification on readable characteristic to receive
                // the data from BT device.
                if(BluetoothGatt.GATT_SUCCESS != status){

                    BleLog.info("BLEHandler", "Error writing the Auth char to the Auth Characteristics."
                            + " Aborting the connection.");
                    onConnectionFailed(-6);
                }
                else{
                    enableNotifications(gatt);
                }
            }
        }

        /**
         * An error stored by an earlier failure becomes the disconnect reason, defaulting to -6,
         * and errorCode is cleared at the end of every call, whatever the new state.
         */
        @Override
        public void onConnectionStateChange(final BluetoothGatt gatt, int status, int newState) {

            super.onConnectionStateChange(gatt, status, newState);

            BleLog.debug("BLEHandler" , "Connection State changed : State : " + newState + " Status : " + status);

            if (newState == BluetoothProfile.STATE_CONNECTED) {

                if(BluetoothGatt.GATT_SUCCESS == status) {

                    // Setup continues in onServicesDiscovered; the boolean result of this call is
                    // not checked.
                    gatt.discoverServices();
                }
                else{
                    cleanupGatt();
                    onConnectionFailed(-6);
                }
            }
            else if(newState == BluetoothProfile.STATE_DISCONNECTED) {

                // The gatt is closed before reporting. A drop while isConnected still holds counts
                // as a disconnect; otherwise, for example during CONNECTING, it counts as a failed
                // attempt.
                cleanupGatt();
                if(isConnected()) {
                    onDisconnected(userRequested, errorCode != null ? errorCode : -6);
                }
                else{
                    onConnectionFailed(errorCode != null ? errorCode : -6);
                }

                // This DEBUG broadcast goes out on every disconnect and carries the raw GATT
                // status.
                Intent intent = new Intent("com.evvivan.btaddon.action.DEBUG");
                intent.putExtra("com.evvivan.btaddon.extra.DEVICE", device);
                intent.putExtra("com.evvivan.btaddon.extra.GATT_DISCONNECT_REASON", status);
                intent.putExtra("com.evvivan.btaddon.extra.IS_USER_REQUEST", userRequested);
                BleUtils.sendBroadcast(context, intent);
                userRequested = false;

            }

            errorCode = null;
        }

        /**
         * Only the receive characteristic's descriptor is handled. Success leads to the MTU
         * request, and a failed write or a refused request fails the connection.
         */
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int
                status) {

            if(null != profile.getHandler(deviceType).getReceiveCharUuid() &&
                    descriptor.getCharacteristic().getUuid().equals(profile.getHandler(deviceType).getReceiveCharUuid())) {

                if (BluetoothGatt.GATT_SUCCESS != status) {

                    BleLog.info("BLEHandler", "Error enabling notification on the descriptor.");
                    onConnectionFailed(-6);
                }
                else {
                    BleLog.info("BLEHandler", "Descriptor notification enabled. Request MTU change.");
                    boolean result = gatt.requestMtu(512);
                    if (!result) {

                        BleLog.info("BLEHandler", "Couldn't request MTU from descriptor write.");
                        onConnectionFailed(-6);
                    }
                }
            }
        }

        /**
         * Final setup step: a successful MTU change after service discovery stops the watchdog and
         * hands the device to onGattReady.
         */
        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {

            BleLog.debug("BLEHandler" , "Received onMtuChanged status : " + status);

            // gattService is set during service discovery. An MTU result that arrives
            // before it is known does not complete setup.
            if(gattService == null){
                BleLog.info("BLEHandler" , "MTU change is received before service discovery. Ignore.");
            }
            else if(BluetoothGatt.GATT_SUCCESS != status){

                BleLog.info("BLEHandler" , "Error requesting MTU.");
                onConnectionFailed(-6);
            }
            else {

                BleLog.info("BLEHandler" , "MTU changed successfully.");
                // The watchdog is stopped first; otherwise it could still fail the link while the
                // state is short of SHOW_TIME.
                cancelWatchDog();
                onGattReady(gatt.getDevice());
            }
        }

        /**
         * Looks up the service by its main UUID, then by the alternate one. It stores the write
         * characteristic, then starts either the auth write or notification setup.
         */
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {

            BleLog.debug("BLEHandler" , "onServicesDiscovered : Status : " + status);

            if(BluetoothGatt.GATT_SUCCESS != status) {
                onConnectionFailed(-6);
            }
            else {

                gattService = gatt.getService( profile.getHandler(deviceType).getServiceUuid());

                if(null == gattService && null != profile.getHandler(deviceType).getAlternateServiceUuid()){

                    BleLog.info("BLEHandler" , "Original UUID service not found. Going to " +
                            "check for alternate UUID.");
                    gattService = gatt.getService(
                            profile.getHandler(deviceType).getAlternateServiceUuid());
                }

                if(null == gattService){
                    BleLog.info("BLEHandler" , "Service Not found.");
                    onConnectionFailed(-6);
                }
                else {

                    // A profile without a write UUID leaves writeCharacteristic null, so sendData
                    // returns false for this connection, but setup continues.
                    if(null != profile.getHandler(deviceType).getWriteCharUuid()) {
                        writeCharacteristic =
                                gattService.getCharacteristic(
                                        profile.getHandler(deviceType).getWriteCharUuid());

                        if (null == writeCharacteristic) {
                            BleLog.info("BLEHandler", "Didn't find write characteristic. Aborting connection.");
                            onConnectionFailed(-6);

                            // Stops here, so no auth write or notification setup follows a failed
                            // lookup.
                            return;
                        }

                        // Write without response.
                        writeCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                    }
                    else{

                        BleLog.debug("BLEHandler", "Data Write Char UUID is not present in profile. Ignoring.");
                    }

                    // Write the authentication value to the Auth Characteristics.
                    if(null != profile.getHandler(deviceType).getAuthCharUuid()) {
                        BluetoothGattCharacteristic authCharacteristics =
                                gattService.getCharacteristic(
                                        profile.getHandler(deviceType).getAuthCharUuid());

                        if (null == authCharacteristics) {
                            BleLog.info("BLEHandler", "Didn't find auth characteristic. Aborting connection.");
                            onConnectionFailed(-6);
                        } else {

                            // Setup continues only when onCharacteristicWrite reports this
                            // characteristic; a rejected write fails at once with -6.
                            authCharacteristics.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                            authCharacteristics.setValue(new byte[]{(byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00});
                            boolean b = gatt.writeCharacteristic(authCharacteristics);

                            if (!b) {
                                BleLog.info("BLEHandler", "Writing auth char failed.");
                                onConnectionFailed(-6);
                            }
                        }
                    }
                    else{
                        // No auth characteristic, enable notifications directly.
                        BleLog.debug("BLEHandler", "Auth UUID is not present in profile. Going to enable" +
                                " data read notifications for read characteristic.");
                        enableNotifications(gatt);
                    }
                }
            }
        }
    }

}
