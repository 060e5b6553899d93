/*
 * Runs a single shared manager that scans for, connects to and requests OBD data from supported
 * bluetooth devices. setup stores the config and initializes the shared BleScanner with the
 * ScanStateMachine callback. Scan starts pass through checkReady and, except for the passive scan,
 * restart a watchdog thread that stops a scan left running too long. Found devices go back through
 * the callback to the scanner, and connect builds a handler chosen by device name, copies every
 * registered listener into it and stops scanning. The state field changes only in the callback's
 * onStateChanged, which also releases the handler on idle-like states. setup must come before any
 * scan call, since those use obdController directly.
 */
package com.evvivan.btaddon;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.binary.BleLog;
import bluetooth.LogLevelController;
import app.binary.BleUtils;
import app.binary.ScanStateMachine;
import app.binary.SettingsStore;
import app.bluetooth.handlers.AbstractBluetoothHandler;
import app.bluetooth.handlers.DanlawBleHandler;
import app.bluetooth.handlers.DeviceConnector;
import app.bluetooth.handlers.PriratiaBtHandler;
import app.bluetooth.scan.BleScanner;
import app.telematics.DeviceInfo;
import app.telematics2.BTEventId;
import app.telematics2.BtErrorInfo;
import app.telematics2.ConnectionState;
import app.telematics2.ObdPid;
import nordeno.DataTransferStats;

/**
 * Main Manager class to connect to vehicle bluetooth device.
 *
 */
public class BluetoothManager {

    /**
     * Assigned in setup and nulled in cleanup, so methods that use it directly need setup first.
     */
    private BleScanner obdController = null;
    /**
     * Handler for the current device, created in connect and released by connect, disconnect,
     * cleanup or the callback entering NOT_INITIALIZED, IDLE or OFF; null otherwise.
     */
    private AbstractBluetoothHandler connection = null;
    /**
     * Copied from the config in setup; -1 means no watchdog is started.
     */
    private long watchdogTimeout;
    private BtConfig config;
    /**
     * Read and replaced only while holding this manager's monitor, in restartWatchdog, stopScan
     * and the watchdog's own run.
     */
    private ScanWatchdog scanWatchdog = null;
    /**
     * Written only in the callback's onStateChanged, which cancelConnecting also goes through.
     */
    private ConnectionState state = ConnectionState.NOT_INITIALIZED;

    private final Context context;
    /**
     * Raw sets holding DeviceListener and DataListener objects; copy-on-write lets connect iterate
     * them while others add or remove. They survive cleanup, so the next connect re-registers
     * them.
     */
    private final CopyOnWriteArraySet deviceListeners;
    private final CopyOnWriteArraySet dataListeners;
    private final ScanStateMachine callback;
    private boolean setupDone;
    /**
     * Read once from the package manager; isBluetoothAvailable needs at least one of these two.
     */
    private final boolean classicSupported;
    private final boolean leSupported;
    /**
     * Created lazily by getInstance under the class lock.
     */
    private static BluetoothManager instance;

    private BluetoothManager(Context context) {

        if (context == null) {
            throw new RuntimeException("Context passed is null.");
        }
        // Keeps the application context, so the long-lived singleton does not hold on to the
        // caller's context.
        this.context = context.getApplicationContext();
        deviceListeners = new CopyOnWriteArraySet();
        dataListeners = new CopyOnWriteArraySet();
        setupDone = false;
        classicSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH);
        leSupported = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);

        // The same callback goes to the scanner in setup and to each handler in connect, and is
        // the only path by which they change this manager's state.
        callback = new ScanStateMachine() {

            @Override
            public void onDeviceFound(String deviceName, BluetoothDevice device) {
                // A name counts only if it matches a device type the config has a handler for;
                // other names are ignored. In SCANNING every match is forwarded and the scan goes
                // on.
                if(getState2() == ConnectionState.SCANNING) {
                    if(BleUtils.isDanlawDevice(deviceName) && config.hasHandler(DeviceType.DANLAW)){
                        BleLog.debug("BluetoothService", "onDeviceFound: Found a supported danlaw device SCANNING.");
                        obdController.onDeviceFound(deviceName,device);
                    } else if(BleUtils.isPriratiaDevice(deviceName) && config.hasHandler(DeviceType.PRIRATIA)) {
                        BleLog.debug("BluetoothService", "onDeviceFound: Found a supported priratia device SCANNING,");
                        obdController.onDeviceFound(deviceName, device);
                    }
                } else if(getState2() == ConnectionState.PASSIVE_SCANNING) {
                    // In PASSIVE_SCANNING the first match is forwarded and the scan is stopped at
                    // once.
                    if(BleUtils.isDanlawDevice(deviceName) && config.hasHandler(DeviceType.DANLAW)){
                        BleLog.debug("BluetoothService", "onDeviceFound: Found a supported danlaw device PASSIVE_SCANNING.");
                        obdController.onDeviceFound(deviceName, device);
                        // getInstance returns this manager, as the constructor is only called from
                        // there, so this stops both the watchdog and the scanner.
                        getInstance(BluetoothManager.this.context).stopScan();
                    } else if(BleUtils.isPriratiaDevice(deviceName) && config.hasHandler(DeviceType.PRIRATIA)) {
                        BleLog.debug("BluetoothService", "onDeviceFound: Found a supported priratia device in PASSIVE_SCANNING.");
                        obdController.onDeviceFound(deviceName, device);
                        getInstance(BluetoothManager.this.context).stopScan();
                    }
                }
            }

            @Override
            public DeviceConnector getConnector() {
                // Null before the first connect and after the handler is released.
                return connection;
            }

            @Override
            public void onStateChanged(ConnectionState newState) {
                // Logged before the field is overwritten so both old and new state show.
                BleLog.debug("BluetoothService", "onBtStateChanged: currentState is : " +state + ", newState is : " + newState);
                state = newState;

                // Only these three states release the handler, and only if it has not cleaned
                // itself up already; connecting or connected states keep it.
                if ((state == ConnectionState.NOT_INITIALIZED || state == ConnectionState.IDLE || state == ConnectionState.OFF)
                        && connection != null && !connection.isCleanedUp()) {
                    connection.cleanup();
                    connection = null;
                }


            }
        };
    }

    /**
     * Codes: -1 no adapter or bluetooth feature, -2 adapter off, -3 a scan already in SCANNING, 1
     * ready. The scan starts return these unchanged; PASSIVE_SCANNING does not block a new scan.
     */
    private int checkReady() {

        if (!isBluetoothAvailable()) {
            return -1;
        }
        if (!BluetoothAdapter.getDefaultAdapter().isEnabled()) {
            return -2;
        }

        if (getState2() == ConnectionState.SCANNING) {
            return -3;
        }

        return 1;
    }

    // Restart the scan watchdog. Call this for every scan start.
    private synchronized void restartWatchdog() {

        // Cancel the previous watchdog so at most one is pending per scan.
        if (scanWatchdog != null) {
            scanWatchdog.cancel();
        }

        // A timeout of -1 disables the watchdog.
        if (watchdogTimeout == -1) {
            return;
        }

        // A new thread each time, since a finished Java thread cannot be started again.
        scanWatchdog = new ScanWatchdog(watchdogTimeout);
        scanWatchdog.start();
    }

    /**
     * The context matters only on the first call, which throws if it is null; later calls ignore
     * it.
     */
    public static synchronized BluetoothManager getInstance(Context context) {
        if (instance == null) {
            instance = new BluetoothManager(context);
        }
        return instance;
    }

    public boolean isBluetoothEnabled() {
        return BluetoothAdapter.getDefaultAdapter().isEnabled();
    }

    public boolean isSupported() {
        return isBluetoothAvailable();
    }

    public boolean isBluetoothAvailable() {
        // Needs both an adapter and at least one of the classic or LE features.
        if (BluetoothAdapter.getDefaultAdapter() == null
                || (!classicSupported && !leSupported)) {
            return false;
        }

        return true;
    }

    /**
     * Check if device is connected or not.
     * @return true if connected otherwise false.
     */
    public boolean isConnected() {
        // False whenever no handler exists.
        return (connection != null && connection.isConnected());
    }

    public boolean isSetupDone() {
        return setupDone;
    }

    public boolean isServiceSetup() {
        return isSetupDone();
    }

    /**
     * The add-on's log lines go to the given app logger from now on.
     */
    public void setLogger(LogLevelController logger) {
        BleLog.setLogger(logger);
    }

    /**
     * Drops what the add-on stores for the user (the data transfer counters).
     */
    public void clearData() {
        resetDataStats();
    }

    public void removeDataListener(DataListener listener) {
        dataListeners.remove(listener);
        // Removed from the set so later handlers never get it, and from the current handler so
        // updates stop now.
        if(connection != null) {
            connection.removeDataListener(listener);
        }
    }

    public void removeDeviceListener(DeviceListener listener) {
        deviceListeners.remove(listener);
        // obdController is only assigned in setup and nulled in cleanup.
        if(obdController != null) {
            obdController.removeListener(listener);
        }
        if(connection != null) {
            connection.removeDeviceListener(listener);
        }
    }

    /**
     * Throws unless the handler reports a connected device, so connection is non-null below.
     */
    public void requestPid(int pid) {
        if(getConnectedDevice() == null) {
            throw new RuntimeException("Device is not connected. Please connect with device first to request data.");
        }

        connection.sendData(BleUtils.buildPidRequest(pid));
    }

    public void requestPids(BTEventId... ids) {
        if(getConnectedDevice() == null) {
            throw new RuntimeException("Device is not connected. Please connect with device first to request data.");
        }

        connection.sendData(BleUtils.buildEventRequest(ids));
    }

    /**
     * Requests for multile pids. The max value for input param is 25.
     *
     * @param pids Max 25 value can be passed.
     * @return Return ArrayList of pids that are not supported by vehicle.
     */
    public synchronized ArrayList requestPidsWithResult(ObdPid... pids) {

        // Allows 1 to 25 pids, matching five modes of five pids each.
        if(pids == null || pids.length == 0) {
            throw new RuntimeException("NO PIDs are passed. Please pass valid pids.");
        } else if(pids.length > 25) {
            throw new RuntimeException("More than 25 pid passed. At a time max 25 value can be requested.");
        }

        if(getConnectedDevice() == null) {
            throw new RuntimeException("Device is not connected. Please connect with device first to request data.");
        }

        // With autoPid on, the supported list must have arrived first; with it off a null list
        // just skips the filtering below.
        if(connection.getSupportedPids() == null && config.isAutoPid()) {
            throw new RuntimeException("Waiting for supported PID info from OBD. Please try again after some time.");
        }

        // Merges the pids already stored for modes 1 to 5 with the new ones, so a re-send keeps
        // earlier requests; the set drops duplicates.
        HashSet requestedPids = new HashSet();
        if(connection.sessionMap != null) {
            for (int i = 1; i <= 5; i++) {
                ObdPid[] appSpecificPids = (ObdPid[]) connection.sessionMap.get(i);
                if (appSpecificPids != null && appSpecificPids.length > 0) {
                    requestedPids.addAll(Arrays.asList(appSpecificPids));
                }
            }
        }

        boolean newPids = false;

        for(ObdPid temp : pids) {
            if(!requestedPids.contains(temp)) {
                requestedPids.add(temp);
                newPids = true;
            }
        }

        // Returns null, not an empty list, when every pid was already requested; nothing is sent.
        if(!newPids) {
            return null;
        }

        ArrayList notSupportedPids = new ArrayList();

        // Filter pids on the base of supported pids.
        ArrayList supportedPids = connection.getSupportedPids();
        // Example: requested {A, B, C} with supported [A, C] leaves {A, C} and returns [B].
        // Removing through the iterator avoids a ConcurrentModificationException.
        Iterator it = requestedPids.iterator();
        while(it.hasNext()) {
            ObdPid temp = (ObdPid) it.next();
            if(supportedPids != null && !supportedPids.contains(temp)) {
                notSupportedPids.add(temp);
                it.remove();
            }
        }

        // Must run after the merge above, because clearPids sets sessionMap to null.
        clearPids();

        // If every pid was filtered out, the earlier requests stay cleared and nothing new is
        // sent.
        if(requestedPids.isEmpty()) {
            return notSupportedPids;
        }

        // Order comes from HashSet iteration, so which mode a pid lands in does not follow the
        // caller's order.
        ObdPid[] finalPids = new ObdPid[requestedPids.size()];
        finalPids = (ObdPid[]) requestedPids.toArray(finalPids);

        BleLog.debug("BluetoothService", "OBD Pid passed size : " + finalPids.length);

        connection.sessionMap = new HashMap();

        // Groups of five by mode: 12 pids give mode 1 indexes 0 to 4, mode 2 indexes 5 to 9 and
        // mode 3 indexes 10 and 11. The last branch puts everything from index 20 on into mode 5.
        if(finalPids.length <= 5) {
            connection.sessionMap.put(1, finalPids);
        } else if(finalPids.length <= 10) {
            connection.sessionMap.put(1, Arrays.copyOfRange(finalPids, 0, 5));
            connection.sessionMap.put(2, Arrays.copyOfRange(finalPids, 5, finalPids.length));
        } else if(finalPids.length <= 15) {
            connection.sessionMap.put(1, Arrays.copyOfRange(finalPids, 0, 5));
            connection.sessionMap.put(2, Arrays.copyOfRange(finalPids, 5, 10));
            connection.sessionMap.put(3, Arrays.copyOfRange(finalPids, 10, finalPids.length));
        } else if(finalPids.length <= 20) {
            connection.sessionMap.put(1, Arrays.copyOfRange(finalPids, 0, 5));
            connection.sessionMap.put(2, Arrays.copyOfRange(finalPids, 5, 10));
            connection.sessionMap.put(3, Arrays.copyOfRange(finalPids, 10, 15));
            connection.sessionMap.put(4, Arrays.copyOfRange(finalPids, 15, finalPids.length));
        } else {
            connection.sessionMap.put(1, Arrays.copyOfRange(finalPids, 0, 5));
            connection.sessionMap.put(2, Arrays.copyOfRange(finalPids, 5, 10));
            connection.sessionMap.put(3, Arrays.copyOfRange(finalPids, 10, 15));
            connection.sessionMap.put(4, Arrays.copyOfRange(finalPids, 15, 20));
            connection.sessionMap.put(5, Arrays.copyOfRange(finalPids, 20, finalPids.length));
        }

        // One multi-pid request per non-empty group, with the map key as the mode number.
        for(Integer mode : (Set<Integer>) connection.sessionMap.keySet()) {
            ObdPid[] appSpecificPids = (ObdPid[]) connection.sessionMap.get(mode);
            if (appSpecificPids != null && appSpecificPids.length > 0) {
                connection.sendData(BleUtils.buildMultiPidRequest(mode, appSpecificPids));
            }
        }

        // The unsupported pids, empty when all were supported.
        return notSupportedPids;
    }

    /**
     * Cancel on connecting
     */
    public void cancelConnecting() {

        // Relies on enum declaration order: states declared up to CONNECTING count as cancellable.
        // Going through onStateChanged also releases the handler.
        if(state.ordinal() <= ConnectionState.CONNECTING.ordinal()) {
            // The scan is stopped first so the watchdog and scanner halt before the state becomes
            // IDLE.
            if(state.ordinal() == ConnectionState.SCANNING.ordinal()) {
                getInstance(context).stopScan();
            }

            callback.onStateChanged(ConnectionState.IDLE);
        }
    }

    /**
     * This method is to reset the data size stored in preference.
     */
    public void resetDataStats() {
        BleLog.debug("BluetoothService", "Resetting Data Transfer Stats as requested by user.");
        // getDataStats reads these keys with a default of 0, so afterwards both counters read as
        // zero.
        SettingsStore.getInstance(context).remove("BYTES_DOWNLOADED");
        SettingsStore.getInstance(context).remove("BYTES_UPLOADED");
    }

    public void logError(BtErrorInfo info) {
        BleLog.error(info);
    }

    public void addDataListener(DataListener listener) {
        dataListeners.add(listener);
        if(connection != null) {
            connection.addDataListener(listener);
        }
    }

    /**
     * Throws if setup has not been done yet.
     * @param checkPermission not used.
     */
    public void checkSetup(boolean checkPermission) {
        if(!isSetupDone()) {
            throw new RuntimeException("Setup not done yet. Please call setup()");
        }
    }

    /**
     * Setup BT.
     *
     * @return Return 1 if setup is done successfully otherwise -1 if Bluetooth is not available.
     */
    public int setup(BtConfig config) {
        // A null config throws even when setup is already done.
        if(config == null) {
            throw new RuntimeException("Config sent is null. Please pass valid config object.");
        }

        if(!isBluetoothAvailable()) {
            return -1;
        }

        // A repeated setup keeps the first config; cleanup must run before a different config
        // takes effect.
        if(setupDone) {
            return 1;
        }

        this.config = config;
        // Read only here, so later changes to the config's timeout have no effect until setup runs
        // again.
        watchdogTimeout = config.getScanTimeout();
        obdController = BleScanner.getInstance(context);
        // The scanner reports found devices and state changes back through this callback.
        obdController.initialize(config, callback);

        setupDone = true;
        return 1;
    }

    public int startPassiveScan(String deviceName, String deviceAddress, List supportedServiceUuid) {
        // Unlike the other scan starts, this path does not restart the watchdog.
        return sendDataRequest(deviceName, deviceAddress, supportedServiceUuid);
    }

    public int sendDataRequest(String deviceName, String deviceAddress, List supportedServiceUuid) {
        int result = checkReady();

        if(result == 1) {
            // In passive mode the callback stops the scan at the first supported device.
            obdController.startPassiveScan(deviceName, deviceAddress, supportedServiceUuid);
        } else {
            return result;
        }

        return 1;
    }

    /**
     * Start the default scan and the scan watchdog.
     */
    public int startStreaming() {

        int result = checkReady();

        if(result == 1) {
            obdController.startDefaultScan();
        } else {
            return result;
        }

        // Start the scan watch dog.
        restartWatchdog();
        return 1;
    }

    public int startScan(String scanFilter, boolean isPartialDevName, String advertisedServiceUuid, List supportedServiceUuid) {

        int result = checkReady();
        if(result == 1) {
            // Filter arguments pass to the scanner unchanged.
            obdController.startScan(scanFilter, isPartialDevName, advertisedServiceUuid, supportedServiceUuid);
        } else {
            return result;
        }

        restartWatchdog();
        return 1;
    }

    /**
     * Sends a clear request for modes 1 to 5 to the connected device and drops the requested PIDs.
     */
    public void clearPids() {

        if(getConnectedDevice() != null) {
            // All five modes are cleared whether or not sessionMap holds a group for them.
            connection.sendData(BleUtils.buildClearPidsRequest(1));
            connection.sendData(BleUtils.buildClearPidsRequest(2));
            connection.sendData(BleUtils.buildClearPidsRequest(3));
            connection.sendData(BleUtils.buildClearPidsRequest(4));
            connection.sendData(BleUtils.buildClearPidsRequest(5));
            // Left untouched when no device is connected.
            connection.sessionMap = null;
        }
    }

    /**
     * Synchronized with the watchdog; its run calls this while already holding the same monitor,
     * which Java locks allow.
     */
    public synchronized void stopScan() {
        if (scanWatchdog != null) {
            scanWatchdog.cancel();
            // Nulled so restartWatchdog and cleanup do not cancel it again.
            scanWatchdog = null;
        }

        if(obdController != null) {
            obdController.stopScan();
        }
    }

    public void addDeviceListener(DeviceListener listener) {
        deviceListeners.add(listener);
        // The scanner and current handler get the listener only if they exist now; the stored copy
        // is what connect hands to each new handler.
        if(obdController != null) {
            obdController.addListener(listener);
        }
        if(connection != null) {
            connection.addDeviceListener(listener);
        }
    }

    public void release() {
        // Same as cleanup.
        cleanup();
    }

    /**
     * setup must be called again afterwards. Listener sets and config are kept.
     */
    public void cleanup() {
        BleLog.debug("BluetoothService", "Cleanup called.");
        // Scanner shut down, watchdog cancelled, handler released, then setupDone cleared.
        if (obdController != null) {
            obdController.shutdown();
            obdController = null;
        }

        if (scanWatchdog != null) {
            scanWatchdog.cancel();
            scanWatchdog = null;
        }

        if (connection != null) {
            connection.cleanup();
            connection = null;
        }

        // config is kept, so the callback's handler checks still use the old config.
        setupDone = false;
    }

    public boolean connect(BTDevice device) {
        if(device == null) {
            return false;
        }

        // Any earlier handler is released first so only one exists.
        if(connection != null) {
            connection.cleanup();
            connection = null;
        }

        // The handler type follows the device name; an unknown name throws after the old handler
        // is already gone.
        if(BleUtils.isDanlawDevice(device.getDeviceName())) {
            connection = new DanlawBleHandler(context, config, callback);
        } else if(BleUtils.isPriratiaDevice(device.getDeviceName())){
            connection = new PriratiaBtHandler(context, config, callback);
        } else {
            throw new RuntimeException("Unknown device to connect.");
        }

        // Casts are needed because the sets are raw.
        for(Object listener : deviceListeners) {
            connection.addDeviceListener((DeviceListener) listener);
        }

        for(Object listener : dataListeners) {
            connection.addDataListener((DataListener) listener);
        }

        // Stops the scanner and watchdog so neither runs during the connection attempt.
        stopScan();
        // Returns the handler's own connect result.
        return connection.connect(device);
    }

    public boolean disableBluetooth() {
        // This local shadows the state field and holds the adapter's state.
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        // Already off or turning off counts as success without a call.
        if(state != BluetoothAdapter.STATE_OFF && state != BluetoothAdapter.STATE_TURNING_OFF) {
            return BluetoothAdapter.getDefaultAdapter().disable();
        }

        return true;
    }

    public boolean disconnect(BTDevice device) {
        if(device != null && isConnected()) {
            // Only a connected handler gets the user disconnect; it is released either way and the
            // method always returns true.
            connection.disconnectByUser(device, -6);
        }

        if(connection != null) {
            connection.cleanup();
            connection = null;
        }
        return true;
    }

    public boolean enableBluetooth() {
        boolean result = false;
        int state = BluetoothAdapter.getDefaultAdapter().getState();
        if(state != BluetoothAdapter.STATE_ON && state != BluetoothAdapter.STATE_TURNING_ON) {
            // On failure with the adapter still off, an error broadcast carries -2, the same code
            // checkReady returns for a disabled adapter.
            result = BluetoothAdapter.getDefaultAdapter().enable();
            if(!result && !BluetoothAdapter.getDefaultAdapter().isEnabled()) {
                Intent intent = new Intent("com.evvivan.btaddon.action.ERROR");
                intent.putExtra("com.evvivan.btaddon.extra.ERROR", -2);
                BleUtils.sendBroadcast(context, intent);
            }
        } else {
            // Already on or turning on counts as success.
            result = true;
        }
        return result;
    }

    public void enableLogs() {
        BleLog.setEnabled(true);
    }

    public void disableLogs() {
        BleLog.setEnabled(false);
    }

    public BtConfig getConfig() {
        return config;
    }

    public BTDevice getConnectedDevice() {
        if(connection != null) {
            return connection.getConnectedDevice();
        }
        return null;
    }

    public ConnectionState getState2() {
        return this.state;
    }

    public ConnectionState getState() {
        return getState2();
    }

    public ConnectionState getConnectionState() {
        return getState2();
    }

    public ObdPid[] getPidsForMode(int mode) {
        // connection is null before connect and after cleanup or disconnect.
        if(connection != null && connection.sessionMap != null) {
            // The stored group for that mode key, or null if none.
            return (ObdPid[]) connection.sessionMap.get(mode);
        }

        return null;
    }

    public DataTransferStats getDataStats() {
        SettingsStore settingsStore = SettingsStore.getInstance(context);
        // Missing keys read as 0, as after resetDataStats.
        long down = settingsStore.getLong("BYTES_DOWNLOADED", 0L);
        long up = settingsStore.getLong("BYTES_UPLOADED", 0L);
        return new DataTransferStats(down, up);
    }

    public DeviceInfo getVehicleInfo() {
        DeviceInfo info = null;

        // Device info is asked for only in SHOW_TIME with a connected device; otherwise null.
        if (getState2() == ConnectionState.SHOW_TIME && getConnectedDevice() != null) {
            info = connection.getDeviceInfo();
        }

        return info;
    }

    public String getVehicleName() {
        DeviceInfo info = getVehicleInfo();
        if(info != null) {
            // Falls back from the device info serial to the connected device's display name in
            // SHOW_TIME, then to null.
            return info.getSerialNumber();
        } else if(getState2() == ConnectionState.SHOW_TIME) {
            BTDevice device = getConnectedDevice();
            if(device != null) {
                return device.getDisplayName();
            }
        }

        return null;
    }

    public ArrayList getSupportedPids() {

        // Only reported in SHOW_TIME with a connected device.
        if(getConnectedDevice() != null && getState2() == ConnectionState.SHOW_TIME) {
            return connection.getSupportedPids();
        }

        return null;
    }

    /**
     * One-shot thread that sleeps for the timeout, then stops a scan still in SCANNING or
     * DEVICE_FOUND.
     */
    private class ScanWatchdog extends Thread {
        private final long timeoutMs;
        private volatile boolean cancelled = false;

        public ScanWatchdog(long timeoutMs) {
            this.timeoutMs = timeoutMs;
        }

        public void cancel() {
            // The flag is set before the interrupt, so the woken thread sees it set when it checks
            // under the lock.
            cancelled = true;
            interrupt();
        }

        @Override
        public void run() {
            try {
                sleep(timeoutMs);
            } catch (InterruptedException ex) {
                // Nothing to do, the sleep was interrupted.
            }

            // restartWatchdog and stopScan call cancel while holding this same monitor, so the
            // flag check cannot interleave with them.
            synchronized (BluetoothManager.this) {
                if (cancelled) {
                    // The scan was actually cancelled, no need to do anything.
                    return;
                }

                // Other states, such as connecting, are left alone.
                if (getState2() == ConnectionState.SCANNING || getState2() == ConnectionState.DEVICE_FOUND) {
                    BleLog.warn("BTScanWatchDog", "Scan is running beyond the timeout, cancelling it.");
                    stopScan();
                }
            }
        }
    }
}
