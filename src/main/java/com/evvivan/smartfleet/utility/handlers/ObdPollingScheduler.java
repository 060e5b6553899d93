package com.evvivan.smartfleet.utility.handlers;

import android.os.Handler;
import android.os.Looper;

import com.evvivan.btaddon.BluetoothManager;
import com.evvivan.btaddon.BtConfig;
import com.evvivan.framework.util.FileLogger;

import app.BaseApplication;
import app.telematics2.ConnectionState;
import app.telematics2.ObdCommand;

/**
 * While a vehicle is paired, asks its OBD device every poll interval (BtConfig) for the readings
 * it does not push by itself: odometer, battery voltage and its GPS position. BluetoothDataReceiver
 * takes the answers. The PIDs the vehicle supports (the engine monitor's choice) are asked while the
 * connection has none: the app's config (BluetoothUtils) leaves the handler's auto PID off.
 */
public final class ObdPollingScheduler {

    private static final long DEFAULT_INTERVAL_MS = 30000L;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private static final Runnable poll = new Runnable() {
        @Override
        public void run() {
            BluetoothManager manager = BluetoothManager.getInstance(BaseApplication.getAppContext());
            if (manager.isConnected()) {
                try {
                    if (manager.getState2() == ConnectionState.SHOW_TIME && manager.getSupportedPids() == null) {
                        manager.requestPid(ObdCommand.SUPPORTED_PIDS.getCommandId());
                    }
                    manager.requestPid(ObdCommand.ODOMETER.getCommandId());
                    manager.requestPid(ObdCommand.BATTERY_VOLTAGE.getCommandId());
                    manager.requestPid(ObdCommand.GPS_BASIC.getCommandId());
                } catch (RuntimeException e) {
                    FileLogger.error("ObdPollingScheduler", "Error while polling the OBD device.", e);
                }
            }
            handler.postDelayed(this, interval());
        }
    };

    private ObdPollingScheduler() {
    }

    private static long interval() {
        BtConfig config = BluetoothManager.getInstance(BaseApplication.getAppContext()).getConfig();
        return config != null ? config.getPollInterval() : DEFAULT_INTERVAL_MS;
    }

    public static synchronized void startPolling() {
        handler.removeCallbacks(poll);
        handler.post(poll);
    }

    public static synchronized void stopPolling() {
        handler.removeCallbacks(poll);
    }
}
