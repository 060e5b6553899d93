package app.bluetooth.handlers;

import android.content.Context;

import app.binary.BleLog;
import app.telematics.DeviceInfo;
import app.telematics2.ConnectionState;
import com.evvivan.btaddon.BTDevice;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.btaddon.DeviceType;
import com.priratia.wqlib.AbstractWherequbeStateObserver;
import com.priratia.wqlib.a_2;
import com.priratia.wqlib.d_2;
import com.priratia.wqlib.g_2;
import com.priratia.wqlib.k_2;
import com.priratia.wqlib.n_2;
import com.priratia.wqlib.o_2;
import app.binary.ScanStateMachine;
import priratia.data.PriratiaCommandResponse;
import priratia.data.PriratiaData;

/**
 * Bluetooth handler for Priratia device.
 */
public class PriratiaBtHandler extends AbstractBluetoothHandler implements g_2 {
    
    private final PriratiaStateObserver stateObserver;
    
    private boolean disconnectRequested;
    /**
     * This is -1 until disconnectInternal records a reason. The state observer passes it on when
     * the link drops.
     */
    private int disconnectReason = -1;
    
    public PriratiaBtHandler(Context context, BtConfig profile, ScanStateMachine sm) {
        super(context, profile, DeviceType.PRIRATIA, sm);
        
        // Both singletons are initialised before the observer is registered.
        o_2.a().b(context);
        n_2.f().h(context);
        stateObserver = new PriratiaStateObserver();
        stateObserver.f(context);
    }
    
    @Override
    public void a(Context context, a_2 item) {
        // Only items whose a field is 2 are handled; all others are dropped without any callback.
        if (item.a == 2) {
            d_2 reading = (d_2) item.a();
            if (reading != null && reading.v()) {
                PriratiaData data = new PriratiaData(reading);
                BleLog.info("PriratiaBtHandler", "Data Received : " + data);

                // DeviceInfo is built once, from the first valid reading; its serial number is the
                // device's display name.
                if (getDeviceInfo() == null) {
                    DeviceInfo device = new DeviceInfo();
                    device.setVin(reading.u());
                    device.setSerialNumber(this.device.getDisplayName());
                    onDeviceInfoReceived(device);
                }

                onDataReceived(new PriratiaCommandResponse(data, true));
            }
            else {
                BleLog.info("PriratiaBtHandler", "data is not set or null. Ignoring this packet.");
                // An invalid reading is still delivered, as an unsuccessful response with no data.
                onDataReceived(new PriratiaCommandResponse(null, false));
            }
        }
    }
    
    @Override
    public boolean connect(BTDevice device) {
        BleLog.debug("PriratiaBtHandler", "connectToDevice");
        this.device = device;
        stateMachine.setState(ConnectionState.CONNECTING);
        startWatchDog(profile.getPollInterval());
        
        new Thread(new Runnable() {
            @Override
            public void run() {
                int retryCount = 0;
                // Checks once per second, for at most 11 sleeps (about 11 s), then attempts the
                // connection regardless. An interrupted sleep does not count toward the limit.
                while (!n_2.f().j() && retryCount <= 10) {
                    try {
                        Thread.sleep(1000);
                        retryCount++;
                    }
                    catch (Exception e) {
                        // nothing to do.
                    }
                }
                
                try {
                    n_2.f().c(device.getBluetoothDevice().getAddress());
                }
                catch (Exception e) {
                    BleLog.error("PriratiaBtHandler", "Error connecting to priratia device.", e);
                    onConnectionFailed(-6);
                }
            }
        }).start();
        
        return false;
    }
    
    @Override
    public boolean sendData(byte[] serial) {
        // No raw write path exists for this device; this always returns false.
        return false;
    }
    
    @Override
    protected void closeConnection() {
        BleLog.info("PriratiaBtHandler", "cleanupConnection");
        
        try {
            n_2.f().e();
        }
        catch (Exception e) {
            BleLog.error("PriratiaBtHandler", "cleanupConnection, error in disconnecting.", e);
        }
    }
    
    @Override
    protected void disconnectInternal(boolean userRequest, int reason) {
        BleLog.info("PriratiaBtHandler", "disconnectInternal");
        // Recorded before closing, so the observer's disconnect callback can report the same
        // values.
        disconnectRequested = userRequest;
        disconnectReason = reason;
        
        closeConnection();
        onDisconnected(userRequest, reason);
    }
    
    @Override
    protected void release() {
        BleLog.info("PriratiaBtHandler", "cleanupHandler");
        closeConnection();

        if (stateObserver != null) {
            stateObserver.g(context);
        }

        try {
            n_2.f().d(context);
        }
        catch (Exception e) {
            BleLog.error("PriratiaBtHandler", "cleanupHandler, error in cleanup.", e);
        }
    }
    
    private class PriratiaStateObserver extends AbstractWherequbeStateObserver {
        
        @Override
        public void a() {
            BleLog.info("PriratiaBtHandler", "onConnected");
            // Connecting goes straight to onSpeedReceived, with no authentication step.
            cancelWatchDog();
            onSpeedReceived(device);
            n_2.f().m(2, PriratiaBtHandler.this);
        }
        
        @Override
        public void b() {
            BleLog.info("PriratiaBtHandler", "onDisconnected");
            // A drop before the connection was established counts as a connection failure (-6).
            if (isConnected()) {
                onDisconnected(disconnectRequested, disconnectReason);
            }
            else {
                onConnectionFailed(-6);
            }
        }
        
        @Override
        public void c() {
            BleLog.info("PriratiaBtHandler", "onDiscovered");
        }
        
        @Override
        public void d(k_2 result) {
            BleLog.info("PriratiaBtHandler", "onError : " + result.toString());
        }
        
        @Override
        public void e() {
            BleLog.info("PriratiaBtHandler", "onSynced");
        }
    }
}
