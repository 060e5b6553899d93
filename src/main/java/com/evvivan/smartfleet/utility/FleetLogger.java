/*
 * Log sink that sends each line handed to onLogLine to the Crashlytics log and ties the Bluetooth
 * SDK's logging to the active log-level window. It is a lazily created singleton guarded by
 * instanceLock. setLevelsUntil applies the levels through FileLogger first and then enables or
 * disables SDK logs.
 */
package com.evvivan.smartfleet.utility;

import app.BaseApplication;
import bluetooth.LogLevelController;
import com.evvivan.btaddon.BluetoothManager;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

/**
 * FileLogger that forwards log lines to Crashlytics and switches Bluetooth SDK logging.
 */
public class FleetLogger extends com.evvivan.framework.util.FileLogger implements LogLevelController, EscapeObfuscation {

    private static FleetLogger instance = null;
    private static final Object instanceLock = new Object();

    private FleetLogger() {
    }

    /**
     * Returns the same single instance as getInstance2.
     */
    public static FleetLogger getFleetLogger() {
        return getInstance2();
    }

    public static FleetLogger getInstance2() {
        synchronized (instanceLock) {
            if (instance == null)
                instance = new FleetLogger();

            return instance;
        }
    }

    @Override
    protected void onLogLine(String line) {
        FirebaseCrashlytics.getInstance().log(line);
    }

    @Override
    public void setLevelsUntil(int levels, long until) {
        super.setLevelsUntil(levels, until);
        // A positive until that has not yet passed counts as an active window; an until of 0, a
        // negative one or one already passed disables SDK logging.
        if (until > 0 && (until - System.currentTimeMillis() >= 0)) {
            // Inside an active window a debug build always enables SDK logs; a release build
            // enables them only when the DEBUG bit is set in levels, so levels without that bit
            // disable them.
            if (!BaseApplication.getInstance().isDebugBuild() &&
                    (levels & LogLevel.DEBUG.getValue()) != LogLevel.DEBUG.getValue()) {
                BluetoothManager.getInstance(BaseApplication.getAppContext()).disableLogs();
            } else {
                BluetoothManager.getInstance(BaseApplication.getAppContext()).enableLogs();
            }
        } else {
            BluetoothManager.getInstance(BaseApplication.getAppContext()).disableLogs();
        }
    }
}
