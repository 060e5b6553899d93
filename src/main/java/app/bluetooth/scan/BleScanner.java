/*
 * Runs Bluetooth LE scans through the compat scanner and turns the results into found-device
 * events for listeners and app broadcasts. getInstance creates the single instance under LOCK, and
 * that instance registers a receiver for adapter, ACL and pairing broadcasts. initialize must run
 * before scanning, because the scan and filter paths read config and stateMachine. startScan sends
 * results to ScanResultHandler, whose filterDevice picks matching devices and passes them to
 * onDeviceFound; startPassiveScan instead hands results to the configured callback class through a
 * PendingIntent. stopScan ends both kinds of scan, and notifyScanFinished publishes the collected
 * set and then clears it.
 */
package app.bluetooth.scan;

import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.ParcelUuid;

import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.btaddon.DeviceListener;
import com.evvivan.btaddon.DeviceType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArraySet;

import no.nordicsemi.android.support.v18.scanner.ScanFilter;
import no.nordicsemi.android.support.v18.scanner.ScanResult;
import no.nordicsemi.android.support.v18.scanner.ScanSettings;
import no.nordicsemi.android.support.v18.scanner.BluetoothLeScannerCompat;
import no.nordicsemi.android.support.v18.scanner.ScanCallback;

import app.binary.BleLog;
import app.binary.BleUtils;
import app.binary.ScanStateMachine;

import app.telematics2.ConnectionState;

public class BleScanner {
    /**
     * getInstance and filterDevice both lock on this object, so creating the instance and
     * filtering results never run at the same time.
     */
    private static final Object LOCK = new Object();
    /**
     * The set is copy-on-write, so listeners can be added or removed while another thread iterates
     * it without a ConcurrentModificationException; each loop sees a snapshot.
     */
    private final CopyOnWriteArraySet listeners;
    private BluetoothStateReceiver receiver;
    private final Context context;
    private static BleScanner instance = null;
    /**
     * startScan sets this to true when a non-blank name must be matched by substring in
     * filterDevice rather than by a scanner-side name filter.
     */
    private boolean partialNameMatch = false;
    private String nameFilter = null;
    private final ScanResultHandler scanCallback;
    /**
     * Holds the devices gathered during the current scan. It is null until onDeviceFound adds the
     * first one, and reportError and notifyScanFinished set it back to null.
     */
    private HashSet foundDevices;
    private ScanStateMachine stateMachine;
    private BtConfig config;

    /**
     * Keeps the context it is first given; the receiver registered here stays registered until
     * shutdown unregisters it.
     */
    private BleScanner(Context ctx) {
        context = ctx;
        scanCallback = new ScanResultHandler();
        listeners = new CopyOnWriteArraySet();
        if (receiver == null) {
            receiver = new BluetoothStateReceiver();
            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            filter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            filter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED);
            filter.addAction(BluetoothDevice.ACTION_PAIRING_REQUEST);
            ctx.registerReceiver(this.receiver, filter);
        }
    }

    // Report an error to all listeners, reset any device info,
    // and send a broadcast for the error event.
    void reportError(int status) {
        foundDevices = null;
        for (Object listenerObj : this.listeners) {
            DeviceListener listener = (DeviceListener) listenerObj;
            listener.onStatusChanged(status);
        }
        Intent errorIntent = new Intent("com.evvivan.btaddon.action.ERROR");
        errorIntent.putExtra("com.evvivan.btaddon.extra.ERROR", status);
        BleUtils.sendBroadcast(this.context, errorIntent);
    }

    /**
     * Null listeners are ignored, and adding the same listener twice keeps one entry because the
     * set removes duplicates by equals.
     */
    public void addListener(DeviceListener listener) {
        if (listener != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Must run before any scan or result filtering, because startScan, startPassiveScan, stopScan
     * and filterDevice read config, and the state updates read stateMachine.
     */
    public void initialize(BtConfig config, ScanStateMachine stateMachine) {
        this.config = config;
        this.stateMachine = stateMachine;
    }

    public void onDeviceFound(String deviceName, BluetoothDevice device) {
        // A result with no device or an empty name is dropped before any state change.
        if (device == null || BleUtils.isEmpty(deviceName)) {
            BleLog.warn("BLEScanner", "Found a device which is null or name is null. Ignoring it.");
            return;
        }
        this.stateMachine.setState(ConnectionState.DEVICE_FOUND);
        BTDevice bleDevice = new BTDevice(deviceName, device);
        // The set is created lazily because reportError and notifyScanFinished null it between
        // scans.
        if (this.foundDevices == null) {
            this.foundDevices = new HashSet();
        }
        this.foundDevices.add(bleDevice);
        // Each listener is told about every accepted device, and then a broadcast carries the same
        // BTDevice as an extra.
        for (Object listenerObj : this.listeners) {
            DeviceListener listener = (DeviceListener) listenerObj;
            listener.onDeviceConnected(bleDevice);
        }
        Intent found = new Intent("com.evvivan.btaddon.action.DEVICE_FOUND");
        found.putExtra("com.evvivan.btaddon.extra.DEVICE", bleDevice);
        BleUtils.sendBroadcast(this.context, found);
    }

    public void startPassiveScan(String fullNameFilter, String partialNameFilter, List uuidFilter) {
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // A report delay of 10000 ms makes the scanner queue matches and deliver them in batches,
        // and hardware batching is used when the chip supports it.
        ScanSettings scanSettings = new ScanSettings.Builder()
            .setLegacy(false).setScanMode(0).setReportDelay(10000L)
            .setUseHardwareBatchingIfSupported(true).build();
        // The filters are alternatives: the scanner reports a result that matches any one of them,
        // and an empty list applies no filtering.
        List filters = new ArrayList();

        if (!BleUtils.isEmpty(fullNameFilter)) {
            filters.add(new ScanFilter.Builder()
                .setDeviceName(fullNameFilter).build());
        }
        if (!BleUtils.isEmpty(partialNameFilter)) {
            filters.add(new ScanFilter.Builder()
                .setDeviceAddress(partialNameFilter).build());
        }
        // Each UUID gets its own service-UUID filter, so a device that advertises any listed
        // service matches.
        if (uuidFilter != null && !uuidFilter.isEmpty()) {
            Iterator iter = uuidFilter.iterator();
            while (iter.hasNext()) {
                UUID uuid = (UUID) iter.next();
                ScanFilter uuidFilterInstance = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(uuid)).build();
                filters.add(uuidFilterInstance);
            }
        }
        int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
        // From API 31 a PendingIntent must declare its mutability; it is made mutable so the
        // scanner can attach the results as extras.
        if (Build.VERSION.SDK_INT >= 31) {
            pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
        }
        Intent passiveScanIntent = new Intent(this.context, this.config.getCallbackClass());
        passiveScanIntent.setAction("com.evvivan.btaddon.action.BACKGROUND_DEVICE_FOUND");
        // Stopping this scan needs request code 1001 and an intent with the same component and
        // action, because the PendingIntent is looked up by those values.
        PendingIntent scanCallbackIntent = PendingIntent.getBroadcast(this.context, 1001, passiveScanIntent, pendingIntentFlags);
        scanner.startScan(filters, scanSettings, this.context, scanCallbackIntent, 1001);
        updateState(ConnectionState.PASSIVE_SCANNING);
        BleLog.debug("BLEScanner", "Passive Scan Started");
    }

    public void startScan(String nameFilter, boolean matchNameExactly, String addressFilter, List uuidFilter) {
        // The name settings are reset first, so a call without a name clears the filter left by an
        // earlier scan.
        this.nameFilter = null;
        this.partialNameMatch = false;
        // Example: a blank name like " " leaves both fields cleared, while "OBD" with
        // matchNameExactly false sets partialNameMatch, so filterDevice keeps only names that
        // contain "OBD".
        if (nameFilter != null && !nameFilter.trim().isEmpty()) {
            this.nameFilter = nameFilter;
            this.partialNameMatch = !matchNameExactly;
        }
        BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
        // Results are batched every 5000 ms in software, because hardware batching is turned off.
        ScanSettings scanSettings = new ScanSettings.Builder()
            .setLegacy(false).setScanMode(1).setReportDelay(5000L).setUseHardwareBatchingIfSupported(false).build();
        List filters = new ArrayList();

        if (uuidFilter != null && !uuidFilter.isEmpty()) {
            Iterator iter = uuidFilter.iterator();
            while (iter.hasNext()) {
                UUID filterServiceUUID = (UUID) iter.next();
                ScanFilter uuidFilterInstance = new ScanFilter.Builder()
                    .setServiceUuid(new ParcelUuid(filterServiceUUID)).build();
                filters.add(uuidFilterInstance);
            }
        }
        // Only a null address is skipped.
        if (addressFilter != null) {
            filters.add(new ScanFilter.Builder()
                .setDeviceAddress(addressFilter).build());
        }
        // Exact names are matched by the scanner using the trimmed name. Partial names get no
        // scanner filter and are checked in filterDevice instead.
        if (matchNameExactly && nameFilter != null && !nameFilter.trim().isEmpty()) {
            filters.add(new ScanFilter.Builder()
                .setDeviceName(nameFilter.trim()).build());
        }
        // Stop any earlier scan before starting a new one.
        scanner.stopScan(this.scanCallback);
        // This also stops a passive scan. The intent is rebuilt with the same class, action and
        // request code as in startPassiveScan so it matches the pending one. The step is skipped
        // when no callback class is set or Bluetooth is off.
        Class<?> callbackClass = this.config.getCallbackClass();
        if (callbackClass != null) {
            BluetoothManager btManager = BluetoothManager.getInstance(this.context);
            if (btManager.isBluetoothEnabled()) {
                int pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT;
                if (Build.VERSION.SDK_INT >= 31) {
                    pendingIntentFlags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
                }
                Intent bgIntent = new Intent(this.context, this.config.getCallbackClass());
                bgIntent.setAction("com.evvivan.btaddon.action.BACKGROUND_DEVICE_FOUND");
                PendingIntent scanCallIntent = PendingIntent.getBroadcast(this.context, 1001, bgIntent, pendingIntentFlags);
                scanner.stopScan(this.context, scanCallIntent, 1001);
            }
        }
        // A failed start reports -4 to listeners and leaves the state unchanged.
        try {
            scanner.startScan(filters, scanSettings, this.scanCallback);
        } catch (Exception e) {
            BleLog.error("BLEScanner", "Error in starting scan.", e);
            reportError(-4);
            return;
        }
        updateState(ConnectionState.SCANNING);
        BleLog.debug("BLEScanner", "Scan Started");
    }

    protected void updateState(ConnectionState state) {
        this.stateMachine.setState(state);
        for (Object listenerObj : this.listeners) {
            DeviceListener listener = (DeviceListener) listenerObj;
            listener.onScanStopped();
        }
        Intent scanStarted = new Intent("com.evvivan.btaddon.action.SCAN_STARTED");
        BleUtils.sendBroadcast(this.context, scanStarted);
    }

    /**
     * Clears the singleton, so the next getInstance builds a fresh scanner and registers a new
     * receiver. Unregister failures are ignored so that shutdown continues.
     */
    public void shutdown() {
        if (this.receiver != null && this.context != null) {
            try {
                this.context.unregisterReceiver(this.receiver);
            } catch (Exception e) {
            }
            this.receiver = null;
        }
        this.listeners.clear();
        this.stateMachine = null;
        instance = null;
    }

    public void removeListener(DeviceListener listener) {
        if (listener != null) {
            this.listeners.remove(listener);
        }
    }

    public void notifyScanFinished() {
        BluetoothManager btManager = BluetoothManager.getInstance(this.context);
        // Only SCANNING returns to IDLE, so a state such as DEVICE_FOUND or PASSIVE_SCANNING set
        // earlier is kept.
        if (btManager.getState2() == ConnectionState.SCANNING) {
            this.stateMachine.setState(ConnectionState.IDLE);
        }
        for (Object listenerObj : this.listeners) {
            DeviceListener listener = (DeviceListener) listenerObj;
            // Listeners get the set as it is, which is null when no device was accepted.
            listener.onPidsSupported(this.foundDevices);
        }
        Intent scanFinished = new Intent("com.evvivan.btaddon.action.SCAN_FINISHED");
        if (this.foundDevices != null) {
            // The broadcast carries a copy of the set as an ArrayList, and the extra is left out
            // when nothing was found.
            scanFinished.putParcelableArrayListExtra("com.evvivan.btaddon.extra.DEVICE_LIST", new ArrayList(this.foundDevices));
        }
        BleUtils.sendBroadcast(this.context, scanFinished);
        // The set is cleared after publishing so the next scan starts empty.
        this.foundDevices = null;
    }

    public void startDefaultScan() {
        // With no filters, every result reaches filterDevice with partialNameMatch false, so only
        // the device-type checks decide.
        startScan(null, false, null, null);
    }

    public void stopScan() {
        // Failures in either stop call are swallowed, so notifyScanFinished always runs and
        // listeners still get the finished event.
        try {
            BluetoothLeScannerCompat scanner = BluetoothLeScannerCompat.getScanner();
            try {
                scanner.stopScan(this.scanCallback);
            } catch (Exception e) {
            }
            Class<?> callbackClass = this.config.getCallbackClass();
            if (callbackClass != null) {
                BluetoothManager btManager = BluetoothManager.getInstance(this.context);
                if (btManager.isBluetoothEnabled()) {
                    Intent bgIntent = new Intent(this.context, this.config.getCallbackClass());
                    bgIntent.setAction("com.evvivan.btaddon.action.BACKGROUND_DEVICE_FOUND");
                    int pendingIntentFlags = Build.VERSION.SDK_INT >= 31 ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
                    PendingIntent scanCallIntent = PendingIntent.getBroadcast(this.context, 1001, bgIntent, pendingIntentFlags);
                    scanner.stopScan(this.context, scanCallIntent, 1001);
                }
            }
        } catch (Exception e) {
        }
        notifyScanFinished();
        BleLog.debug("BLEScanner", "Scan Stopped");
    }

    private class ScanResultHandler extends ScanCallback {
        @Override
        public void onBatchScanResults(List results) {
            BleLog.debug("BLEScanner", "onBatchScanResults : " + results.size());
            Iterator iter = results.iterator();
            while (iter.hasNext()) {
                ScanResult result = (ScanResult) iter.next();
                filterDevice(result);
            }
        }

        @Override
        public void onScanFailed(int errorCode) {
            BleLog.debug("BLEScanner", "Scan Failed with error code : " + errorCode);
            // Error code 1 is reported as -3, and every other code as -4.
            if (errorCode == 1) {
                BleScanner.this.reportError(-3);
            } else {
                BleScanner.this.reportError(-4);
            }
        }

        @Override
        public void onScanResult(int callbackType, ScanResult result) {
            filterDevice(result);
        }

        private void filterDevice(ScanResult result) {
            // Holds LOCK so batched and single results are filtered one at a time, which keeps the
            // calls to onDeviceFound from this handler from overlapping.
            synchronized (BleScanner.getLock()) {
                if (result == null) {
                    return;
                }
                try {
                    // The comparison uses enum ordinals, so the accepted range depends on the
                    // declaration order of ConnectionState.
                    ConnectionState state = BluetoothManager.getInstance(BleScanner.this.context).getState2();
                    // Results are only handled between SCANNING and DEVICE_FOUND.
                    if (state.ordinal() < ConnectionState.SCANNING.ordinal() || state.ordinal() > ConnectionState.DEVICE_FOUND.ordinal()) {
                        BleLog.debug("BLEScanner", "filterDevice: Device is already found. Ignore further results.");
                        return;
                    }
                    BluetoothDevice device = result.getDevice();
                    // When the device object has no name, the advertised name from the scan record
                    // is used.
                    String scanName = device.getName();
                    if (BleUtils.isEmpty(scanName) && result.getScanRecord() != null) {
                        scanName = result.getScanRecord().getDeviceName();
                    }
                    // With partialNameMatch false every result passes this check. Otherwise
                    // scanName must contain nameFilter: for "OBD", the name "OBD-123" passes and a
                    // null name fails.
                    if (!BleScanner.this.partialNameMatch || (scanName != null && scanName.contains(BleScanner.this.nameFilter))) {
                        // A device is accepted only when BleUtils matches its name to a device
                        // type the config has a handler for, and the first type that matches wins.
                        if (BleScanner.this.config.hasHandler(DeviceType.DANLAW) && BleUtils.isDanlawDevice(scanName)) {
                            BleLog.debug("BLEScanner", "filterDevice: Found Danlaw device matching all criteria : " + device);
                            BleScanner.this.onDeviceFound(scanName, device);
                        } else if (BleScanner.this.config.hasHandler(DeviceType.PRIRATIA) && BleUtils.isPriratiaDevice(scanName)) {
                            BleLog.debug("BLEScanner", "filterDevice: Found Priratia device matching all criteria : " + device);
                            BleScanner.this.onDeviceFound(scanName, device);
                        }
                        // Results that pass the name check but match no handled type are dropped
                        // without a log entry.
                        return;
                    }
                    BleLog.debug("BLEScanner", "filterDevice : Device name doesn't contain the criteria string. " + device.getName());
                } catch (Exception ex) {
                    BleLog.error("BLEScanner", "Error filtering the device.", ex);
                }
            }
        }
    }

    private class BluetoothStateReceiver extends BroadcastReceiver {
        @Override // android.content.BroadcastReceiver
        public void onReceive(Context ctx, Intent intent) {
            if (intent == null || intent.getAction() == null) {
                return;
            }
            // Adapter states become codes for listeners and the STATE extra: OFF is 0, TURNING_OFF
            // is 1, TURNING_ON is 2 and ON is 3.
            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction())) {
                int currentState = intent.getIntExtra("android.bluetooth.adapter.extra.STATE", -111);
                int previousState = intent.getIntExtra("android.bluetooth.adapter.extra.PREVIOUS_STATE", -111);
                BleLog.debug("BLEScanner", "Bluetooth state changed new state : " + currentState);
                Intent adapterState = new Intent("com.evvivan.btaddon.action.STATE_CHANGED");
                switch (currentState) {
                    case BluetoothAdapter.STATE_OFF:
                        // On OFF, stopScan publishes any found devices first. A connected device
                        // is then disconnected through the connector if both exist, and only after
                        // that does the state move to OFF.
                        BleScanner.this.stopScan();
                        BluetoothManager manager = BluetoothManager.getInstance(ctx);
                        BTDevice connectedDevice = manager.getConnectedDevice();
                        if (!(connectedDevice == null || BleScanner.this.stateMachine.getConnector() == null)) {
                            BleScanner.this.stateMachine.getConnector().disconnect(connectedDevice, -2, false);
                        }
                        BleScanner.this.stateMachine.setState(ConnectionState.OFF);
                        for (Object listenerObj : BleScanner.this.listeners) {
                            DeviceListener listener = (DeviceListener) listenerObj;
                            listener.onError(0);
                        }
                        adapterState.putExtra("com.evvivan.btaddon.extra.STATE", 0);
                        BleUtils.sendBroadcast(ctx, adapterState);
                        return;
                    case BluetoothAdapter.STATE_TURNING_ON:
                        for (Object listenerObj : BleScanner.this.listeners) {
                            DeviceListener listener = (DeviceListener) listenerObj;
                            listener.onError(2);
                        }
                        adapterState.putExtra("com.evvivan.btaddon.extra.STATE", 2);
                        BleUtils.sendBroadcast(ctx, adapterState);
                        return;
                    case BluetoothAdapter.STATE_ON:
                        // IDLE is set on every ON event, but listeners and the broadcast are told
                        // only when the adapter came from OFF or TURNING_ON.
                        BleScanner.this.stateMachine.setState(ConnectionState.IDLE);

                        if (previousState == BluetoothAdapter.STATE_OFF || previousState == BluetoothAdapter.STATE_TURNING_ON) {
                            for (Object listenerObj : BleScanner.this.listeners) {
                                DeviceListener listener = (DeviceListener) listenerObj;
                                listener.onError(3);
                            }
                            adapterState.putExtra("com.evvivan.btaddon.extra.STATE", 3);
                            BleUtils.sendBroadcast(ctx, adapterState);
                            return;
                        }
                        return;
                    case BluetoothAdapter.STATE_TURNING_OFF:
                        for (Object listenerObj : BleScanner.this.listeners) {
                            DeviceListener listener = (DeviceListener) listenerObj;
                            listener.onError(1);
                        }
                        adapterState.putExtra("com.evvivan.btaddon.extra.STATE", 1);
                        BleUtils.sendBroadcast(ctx, adapterState);
                        return;
                    default:
                        return;
                }
            } else if (BluetoothDevice.ACTION_PAIRING_REQUEST.equals(intent.getAction())) {
                BluetoothDevice pairingDevice = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                if (pairingDevice != null) {
                    // Pairing is confirmed only for names that BleUtils matches to a device type
                    // the config handles; other requests are not touched here.
                    if ((BleUtils.isPriratiaDevice(pairingDevice.getName()) && BleScanner.this.config.hasHandler(DeviceType.PRIRATIA)) || (BleUtils.isDanlawDevice(pairingDevice.getName()) && BleScanner.this.config.hasHandler(DeviceType.DANLAW))) {
                        BleLog.debug("BLEScanner", "Pairing request Received : Device matched");
                        try {
                            pairingDevice.setPairingConfirmation(true);
                        } catch (SecurityException se) {
                            BleLog.warn("BLEScanner", "Error in confirming pairing. Permission missing.");
                        }
                    }
                }
            } else if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
                try {
                    BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE");
                    if (device == null) {
                        BleLog.debug("BLEScanner", "ACTION_ACL_CONNECTED 1 : null");
                        return;
                    }
                    BleLog.debug("BLEScanner", "ACTION_ACL_CONNECTED 1 : " + device.getName());
                    if (!BleScanner.this.config.isDebugEnabled()) {
                        BleLog.debug("BLEScanner", "onACLConnected : ACL event trigger is disabled. Ignoring.");
                        return;
                    }
                    // An ACL connect while IDLE starts streaming. During an active or passive scan
                    // the device goes to the state machine instead, and any other state ignores
                    // it.
                    ConnectionState status = BluetoothManager.getInstance(ctx).getState2();
                    BleLog.debug("BLEScanner", "onACLConnected : deviceName : " + device.getName() + " " + status.name());
                    if (status == ConnectionState.IDLE) {
                        BluetoothManager.getInstance(ctx).startStreaming();
                    } else if (status == ConnectionState.SCANNING || status == ConnectionState.PASSIVE_SCANNING) {
                        BleScanner.this.stateMachine.onAclDeviceDetected(device.getName(), device);
                    }
                } catch (Exception e) {
                    // Exceptions are logged so that a failure here does not escape the receiver.
                    BleLog.logException("BLEScanner", "ACTION_ACL_CONNECTED : Error while acting on action.", e);
                }
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equalsIgnoreCase(intent.getAction())) {
                // Disconnect events are only logged, along with the current state.
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BleLog.debug("BLEScanner", "ACTION_ACL_DISCONNECTED : ACL Disconnected. Device : " + (device != null ? device.getName() : "null") + ", BTState : " + BluetoothManager.getInstance(ctx).getState2().name());
            } else if (BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equalsIgnoreCase(intent.getAction())) {
                BluetoothDevice device = (BluetoothDevice) intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                BleLog.debug("BLEScanner", "ACTION_ACL_DISCONNECTED : ACL Disconnect requested. Device : " + (device != null ? device.getName() : "null") + ", BTState : " + BluetoothManager.getInstance(ctx).getState2().name());
            }
        }
    }

    static Object getLock() {
        return LOCK;
    }

    /**
     * Only the first context passed is kept; later calls return the same instance until shutdown
     * clears it.
     */
    public static BleScanner getInstance(Context ctx) {
        BleScanner bleScanner;
        synchronized (LOCK) {
            if (instance == null) {
                instance = new BleScanner(ctx);
            }
            bleScanner = instance;
        }
        return bleScanner;
    }
}
