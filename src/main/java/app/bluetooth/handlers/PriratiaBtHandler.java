/*
 * Connects to a water-quality device through the WherequbeManager singleton instead of raw byte
 * writes, so sendData never sends anything. connect records the device, arms the watchdog and
 * starts a background thread that waits for the manager and then connects by address. The observer
 * registered in the constructor receives the link events. On connect it cancels the watchdog,
 * calls onSpeedReceived and subscribes this handler to item type 2, whose readings handle turns
 * into command responses. disconnectRequested and disconnectReason carry the last disconnect
 * request through to the observer's onDisconnected.
 */
package app.bluetooth.handlers;

import android.content.Context;

import app.binary.BleLog;
import app.telematics.DeviceInfo;
import app.telematics2.ConnectionState;
import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.btaddon.DeviceType;
import com.priratia.wqlib.AbstractWherequbeStateObserver;
import com.priratia.wqlib.ContextListener;
import com.priratia.wqlib.Controller;
import com.priratia.wqlib.OperationResult;
import com.priratia.wqlib.ValueItem;
import com.priratia.wqlib.WaterQualityReading;
import com.priratia.wqlib.WherequbeManager;
import app.binary.ScanStateMachine;
import priratia.data.PriratiaCommandResponse;
import priratia.data.PriratiaData;

/**
 * Bluetooth handler for Priratia device.
 */
public class PriratiaBtHandler extends AbstractBluetoothHandler implements ContextListener {
    
    /**
     * Created and registered in the constructor, and unregistered in release.
     */
    private final PriratiaStateObserver stateObserver;
    
    private boolean disconnectRequested;
    /**
     * Holds -1 until disconnectInternal stores a reason; connect resets both disconnect fields for
     * each new attempt.
     */
    private int disconnectReason = -1;
    
    public PriratiaBtHandler(Context context, BtConfig profile, ScanStateMachine sm) {
        super(context, profile, DeviceType.PRIRATIA, sm);
        
        Controller.getInstance().initialize(context);
        WherequbeManager.getInstance().initialize(context);
        stateObserver = new PriratiaStateObserver();
        stateObserver.register(context);
    }
    
    @Override
    public void handle(Context context, ValueItem item) {
        // Only items of value 2 are handled, the same type onConnected subscribes to; items of any
        // other value produce no response.
        if (item.value == 2) {
            WaterQualityReading reading = (WaterQualityReading) item.getPayload();
            // A reading that is null or unmodified still yields a response, marked as failed and
            // carrying no data.
            if (reading != null && reading.isModified()) {
                PriratiaData data = new PriratiaData(reading);
                BleLog.info("PriratiaBtHandler", "Data Received : " + data);

                // Device info is built once, from the first valid reading: the site name is stored
                // as the VIN and the device display name as the serial number.
                if (getDeviceInfo() == null) {
                    DeviceInfo device = new DeviceInfo();
                    device.setVin(reading.getSiteName());
                    device.setSerialNumber(this.device.getDisplayName());
                    onDeviceInfoReceived(device);
                }

                onDataReceived(new PriratiaCommandResponse(data, true));
            }
            else {
                BleLog.info("PriratiaBtHandler", "data is not set or null. Ignoring this packet.");
                onDataReceived(new PriratiaCommandResponse(null, false));
            }
        }
    }
    
    @Override
    public boolean connect(BTDevice device) {
        BleLog.debug("PriratiaBtHandler", "connectToDevice");
        this.device = device;
        disconnectRequested = false;
        disconnectReason = -1;
        stateMachine.setState(ConnectionState.CONNECTING);
        startWatchDog(profile.getPollInterval());
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                int retryCount = 0;
                // Polls readiness once a second. retryCount runs from 0 to 10, so there are at
                // most 11 sleeps, about 11 seconds, and an interrupted sleep does not count. The
                // connect below runs whether or not the manager became ready.
                while (!WherequbeManager.getInstance().isReady() && retryCount <= 10) {
                    try {
                        Thread.sleep(1000);
                        retryCount++;
                    }
                    catch (Exception e) {
                        // nothing to do.
                    }
                }
                
                try {
                    WherequbeManager.getInstance().connect(device.getBluetoothDevice().getAddress());
                }
                catch (Exception e) {
                    BleLog.error("PriratiaBtHandler", "Error connecting to priratia device.", e);
                    // Errors from the manager's connect are reported as -6 from this background
                    // thread.
                    onConnectionFailed(-6);
                }
            }
        }).start();
        
        // Always false, because the outcome arrives later through the observer or through
        // onConnectionFailed.
        return false;
    }
    
    @Override
    public boolean sendData(byte[] serial) {
        // Commands are never sent through this path; the method always returns false.
        return false;
    }
    
    @Override
    protected void closeConnection() {
        BleLog.info("PriratiaBtHandler", "cleanupConnection");
        
        try {
            WherequbeManager.getInstance().disconnect();
        }
        catch (Exception e) {
            BleLog.error("PriratiaBtHandler", "cleanupConnection, error in disconnecting.", e);
        }
    }
    
    @Override
    protected void disconnectInternal(boolean userRequest, int reason) {
        BleLog.info("PriratiaBtHandler", "disconnectInternal");
        // Stored so that the observer's onDisconnected reports the same request flag and reason.
        disconnectRequested = userRequest;
        disconnectReason = reason;
        
        closeConnection();
        onDisconnected(userRequest, reason);
    }
    
    @Override
    protected void release() {
        BleLog.info("PriratiaBtHandler", "cleanupHandler");
        // The connection is closed before the observer is unregistered and the manager released;
        // errors from the manager's release are logged and not rethrown.
        closeConnection();

        if (stateObserver != null) {
            stateObserver.unregister(context);
        }

        try {
            WherequbeManager.getInstance().release(context);
        }
        catch (Exception e) {
            BleLog.error("PriratiaBtHandler", "cleanupHandler, error in cleanup.", e);
        }
    }
    
    private class PriratiaStateObserver extends AbstractWherequbeStateObserver {
        
        @Override
        public void onConnected() {
            BleLog.info("PriratiaBtHandler", "onConnected");
            // Cancels the watchdog that connect armed, since the link is now up.
            cancelWatchDog();
            onSpeedReceived(device);
            WherequbeManager.getInstance().subscribe(2, PriratiaBtHandler.this);
        }
        
        @Override
        public void onDisconnected() {
            BleLog.info("PriratiaBtHandler", "onDisconnected");
            // If the handler had reached a connected state this is a normal disconnect; otherwise
            // the attempt never completed and is reported as connection failure -6.
            if (isConnected()) {
                PriratiaBtHandler.this.onDisconnected(disconnectRequested, disconnectReason);
            }
            else {
                onConnectionFailed(-6);
            }
        }
        
        @Override
        public void onDiscovered() {
            BleLog.info("PriratiaBtHandler", "onDiscovered");
        }
        
        @Override
        public void onError(OperationResult result) {
            BleLog.info("PriratiaBtHandler", "onError : " + result.toString());
        }
        
        @Override
        public void onSynced() {
            BleLog.info("PriratiaBtHandler", "onSynced");
        }
    }
}
