/*
 * Turns transport events into connection state, listener callbacks and broadcast intents for one
 * current device. Subclasses supply the transport through closeConnection, disconnectInternal,
 * release and the connect and sendData methods of DeviceConnector, and report progress by calling
 * onConnectionFailed, onDisconnected and the received-data methods. Connection status is read back
 * from the BluetoothManager singleton, while changes are written to the state machine. isConnected
 * needs both a non-null device and one of CONNECTED, AUTHENTICATED or SHOW_TIME. A watchdog thread
 * fails any attempt that is still short of SHOW_TIME when its timeout ends.
 */
package app.bluetooth.handlers;

import android.content.Context;
import android.content.Intent;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.btaddon.DataListener;
import com.evvivan.btaddon.DeviceListener;
import com.evvivan.btaddon.DeviceType;

import app.binary.BleLog;
import app.binary.BleUtils;
import app.binary.ScanStateMachine;
import app.bluetooth.parser.ParserManager;
import app.telematics.DeviceInfo;
import app.telematics2.ConnectionState;
import nordeno.CommandResponseBase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArraySet;

public abstract class AbstractBluetoothHandler implements DeviceConnector{

    protected Context context;
    protected BTDevice device;
    /**
     * Last failure reason, stored by onConnectionFailed and kept for subclasses to read; nothing
     * in this class clears it.
     */
    protected Integer errorCode;
    private ArrayList supportedPids = null;
    private boolean busy = false;
    private ConnectWatchDog watchDog = null;

    /**
     * Session specific map, cleared when the device is disconnected.
     */
    public HashMap sessionMap;

    // Save BT profile
    protected BtConfig profile;

    // Save DeviceType
    protected DeviceType deviceType;

    private DeviceInfo deviceInfo;

    protected ScanStateMachine stateMachine;

    /**
     * Copy-on-write sets let listeners be added or removed from any thread, even inside a
     * callback, because each loop walks a snapshot; adding the same listener twice keeps one
     * entry.
     */
    private final CopyOnWriteArraySet<DeviceListener> deviceListeners;
    private final CopyOnWriteArraySet<DataListener> dataListeners;
    /**
     * Becomes true only in cleanup and is never reset.
     */
    private boolean cleanedUp;

    /**
     * Package-private, so only subclasses in this package can build a handler; no device is held
     * until a subclass assigns one.
     */
    AbstractBluetoothHandler(Context context, BtConfig btConfig, DeviceType deviceType,
                             ScanStateMachine stateMachine){

        this.context = context;
        profile = btConfig;
        this.deviceType = deviceType;
        this.stateMachine = stateMachine;

        deviceListeners = new CopyOnWriteArraySet<>();
        dataListeners = new CopyOnWriteArraySet<>();

        cleanedUp = false;
    }

    /**
     * The cancelled instance stays in the field, so a later cancel or startWatchDog only sets its
     * flag again and interrupts a thread that may already have ended.
     */
    void cancelWatchDog(){
        BleLog.debug("ConnectWatchDog", "Cancelling the watchog.");
        if(watchDog != null) {
            watchDog.cancel();
        }
    }

    protected abstract void closeConnection();

    protected abstract void disconnectInternal(boolean isUserRequest, int reason);

    public boolean isCleanedUp(){
        return cleanedUp;
    }

    /**
     * Acts only for the device now held and only while connected; a different device, a null one
     * or a state such as CONNECTING returns false without touching the transport.
     */
    @Override
    public boolean disconnect(BTDevice device, int reason, boolean isUserRequest){

        if(isConnected() && null != device && device.equals(this.device)){

            disconnectInternal(isUserRequest, reason);

            return true;
        }
        else{
            return false;
        }
    }

    /**
     * The watchdog is cancelled before the transport is closed, so it cannot fail the same attempt
     * a second time. Listeners and the ERROR broadcast still receive the failing device, which is
     * cleared only as the last step.
     */
    public void onConnectionFailed(int reason){

        stateMachine.setState(ConnectionState.IDLE);

        errorCode = reason;
        cancelWatchDog();

        closeConnection();

        BleLog.info("AbstractBluetoothHandler", "Device Connection Failed");

        for(DeviceListener listener : deviceListeners){
            listener.onDeviceError(device, reason);
        }

        Intent intent = new Intent("com.evvivan.btaddon.action.ERROR");
        intent.putExtra("com.evvivan.btaddon.extra.DEVICE", device);
        intent.putExtra("com.evvivan.btaddon.extra.ERROR", reason);

        BleUtils.sendBroadcast(context, intent);

        device = null;
    }

    /**
     * Keeps at most one watchdog: an older one is cancelled before its replacement starts counting
     * from now.
     */
    void startWatchDog(long timeout) {
        if(watchDog != null){
            // Still having an old instance.
            watchDog.cancel();
        }

        BleLog.debug("ConnectWatchDog", "Starting watch dog.");
        watchDog = new ConnectWatchDog(timeout);
        watchDog.start();
    }

    public void addDataListener(DataListener listener){
        if(null != listener) {
            dataListeners.add(listener);
        }
    }

    public void addDeviceListener(DeviceListener listener){

        if(null != listener) {
            deviceListeners.add(listener);
        }
    }

    /**
     * Moves to SHOW_TIME and announces the device with no check of the current state, so every
     * call repeats the DEVICE_CONNECTED broadcast and onDeviceFound.
     */
    protected void onSpeedReceived(BTDevice device){

        stateMachine.setState(ConnectionState.SHOW_TIME);
        BleLog.info("AbstractBluetoothHandler", "Speed received. Sending SHOW_TIME");
        Intent intent = new Intent("com.evvivan.btaddon.action.DEVICE_CONNECTED");
        intent.putExtra("com.evvivan.btaddon.extra.DEVICE", device);
        BleUtils.sendBroadcast(context, intent);

        for(DeviceListener listener : deviceListeners){
            listener.onDeviceFound(device);
        }
    }

    /**
     * The list is stored on every call, but the device is announced only when the manager is not
     * already in SHOW_TIME and a device is held, so a later list just replaces the earlier one.
     */
    public void onSupportedPidsReceived(ArrayList pids){

        supportedPids = pids;

        if(BluetoothManager.getInstance(context).getState() != ConnectionState.SHOW_TIME && null != device) {
            stateMachine.setState(ConnectionState.SHOW_TIME);
            BleLog.info("AbstractBluetoothHandler", "SupportedPID received. Sending SHOW_TIME Thread ID : " +
                    Thread.currentThread().getId());
            Intent intent = new Intent("com.evvivan.btaddon.action.DEVICE_CONNECTED");
            intent.putExtra("com.evvivan.btaddon.extra.DEVICE", device);
            BleUtils.sendBroadcast(context, intent);

            for (DeviceListener listener : deviceListeners) {
                listener.onDeviceFound(device);
            }
        }
    }

    /**
     * Data listeners are told first, then the same object goes out in a DATA_RECEIVED broadcast;
     * connection state is not checked.
     */
    public void onDataReceived(CommandResponseBase eventData) {

        for (DataListener dl : dataListeners) {
            dl.onDataUpdate(eventData);
        }

        Intent intent = new Intent("com.evvivan.btaddon.action.DATA_RECEIVED");
        intent.putExtra("com.evvivan.btaddon.extra.EVENT_DATA", eventData);
        BleUtils.sendBroadcast(context, intent);
    }

    /**
     * Info is stored on every call, but it completes the connection only from AUTHENTICATED and
     * only when the profile does not use automatic PIDs; with automatic PIDs this method never
     * announces the device.
     */
    public void onDeviceInfoReceived(DeviceInfo deviceInfo){

        this.deviceInfo = deviceInfo;

        if (BluetoothManager.getInstance(context).getState() ==
                ConnectionState.AUTHENTICATED
                && !profile.isAutoPid() && null != device) {
            BleLog.info("AbstractBluetoothHandler", "Received device info sendind show_time");
            stateMachine.setState(ConnectionState.SHOW_TIME);
            BleLog.info("AbstractBluetoothHandler", "DeviceInfo received. Sending SHOW_TIME");
            Intent intent = new Intent("com.evvivan.btaddon.action.DEVICE_CONNECTED");
            intent.putExtra("com.evvivan.btaddon.extra.DEVICE", device);
            BleUtils.sendBroadcast(context, intent);

            for (DeviceListener listener : deviceListeners) {
                listener.onDeviceFound(device);
            }
        }
    }

    public void removeDataListener(DataListener dl){
        if (null != dl) {
            dataListeners.remove(dl);
        }
    }

    public void removeDeviceListener(DeviceListener dl){

        if (null != dl) {
            deviceListeners.remove(dl);
        }
    }

    /**
     * A drop while in SHOW_TIME is reported as a disconnect. From any earlier state it goes
     * through onConnectionFailed, which also closes the transport. Either way the session map,
     * device info and device are cleared afterwards, state returns to IDLE and the parser is
     * halted.
     */
    protected void onDisconnected(boolean isUserRequest, int reason){

        // Notify device listeners and broadcast using intent.
        if (BluetoothManager.getInstance(context).getState() == ConnectionState.SHOW_TIME) {
            cancelWatchDog();
            for (DeviceListener listener : deviceListeners) {
                listener.onDeviceDisconnected(device, isUserRequest);
            }

            Intent intent = new Intent("com.evvivan.btaddon.action.DEVICE_DISCONNECTED");
            intent.putExtra("com.evvivan.btaddon.extra.DEVICE", device);
            intent.putExtra("com.evvivan.btaddon.extra.IS_USER_REQUEST", isUserRequest);
            BleUtils.sendBroadcast(context, intent);
        }
        else{
            onConnectionFailed(reason);
        }

        // The map is set to null rather than emptied, so readers must check for null after a
        // disconnect.
        this.sessionMap = null;

        deviceInfo = null;
        stateMachine.setState(ConnectionState.IDLE);

        device = null;
        ParserManager.getInstance().halt();

    }
    public void clearSupportedPids(){
        supportedPids = null;
    }

    protected abstract void release();

    /**
     * Releases the transport and clears device data without telling listeners or broadcasting
     * anything.
     */
    public void cleanup(){

        BleLog.debug("AbstractBluetoothHandler", "Cleanup called.");
        cleanedUp = true;
        release();

        deviceInfo = null;
        device = null;
        stateMachine.setState(ConnectionState.IDLE);
    }

    /**
     * Returns null outside CONNECTED, AUTHENTICATED and SHOW_TIME even when a device is held, for
     * example while CONNECTING.
     */
    public BTDevice getConnectedDevice() {

        ConnectionState state = BluetoothManager.getInstance(context).getState();

        return (state == ConnectionState.CONNECTED
                || state == ConnectionState.AUTHENTICATED
                || state == ConnectionState.SHOW_TIME ) ? device : null;
    }

    /**
     * Same checks as disconnect, with the request always marked as the user's.
     */
    public boolean disconnectByUser(BTDevice device, int reason) {

        if(isConnected() && null != device && device.equals(this.device)){

            disconnectInternal(true, reason);

            return true;
        }
        else{
            return false;
        }
    }

    public DeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public ArrayList getSupportedPids() {
        return supportedPids;
    }

    public boolean isConnected() {

        ConnectionState state = BluetoothManager.getInstance(context).getState();

        return (null != device) &&
                (state == ConnectionState.CONNECTED
                        || state == ConnectionState.AUTHENTICATED
                        || state == ConnectionState.SHOW_TIME );
    }

    public boolean isBusy(){
        return busy;
    }

    public boolean send(byte[] data) {
        return sendData(data);
    }

    public boolean sendToDevice(byte[] data) {
        return sendData(data);
    }

    /**
     * One-shot timer thread: it sleeps for the timeout, then fails the connection if setup has not
     * finished and it was not cancelled.
     */
    private class ConnectWatchDog extends Thread{

        private final long timeoutMs;
        /**
         * Set before interrupt in cancel, so a sleep that cancel cut short is recognised and
         * skipped.
         */
        private boolean cancelled = false;

        private ConnectWatchDog(long timeoutMs){
            this.timeoutMs = timeoutMs;
        }

        public void cancel(){
            cancelled = true;
            interrupt();
        }

        @Override
        public void run() {
            // An interrupt ends the sleep early, but the state check below still runs, guarded by
            // the flag.
            try {
                // Sleep for the given timeout.
                Thread.sleep(timeoutMs);
            } catch (InterruptedException e) {
            }

            ConnectionState currentState = BluetoothManager.getInstance(context).getState();

            BleLog.debug("ConnectWatchDog", "BT State : " + currentState +
                    "  isCancelled : " + cancelled);

            // Relies on the declaration order of ConnectionState: only states declared after
            // DEVICE_FOUND and before SHOW_TIME count as an unfinished attempt, so DEVICE_FOUND
            // and SHOW_TIME themselves are left alone.
            if(!cancelled && currentState.ordinal() > ConnectionState.DEVICE_FOUND.ordinal() &&
                    currentState.ordinal() < ConnectionState.SHOW_TIME.ordinal()) {
                BleLog.debug("ConnectWatchDog", "Connect Thread is running beyond the timeout, " +
                        "cancelling it.");
                // Exceptions are dropped so the thread ends quietly; closeConnection runs twice on
                // this path, once here and once inside onConnectionFailed.
                try{
                    closeConnection();
                    onConnectionFailed(-9);
                }catch(Exception exception){}
            }
        }
    }
}
