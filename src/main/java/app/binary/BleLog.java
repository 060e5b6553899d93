/*
 * The public static methods pass every level to one private log routine. That routine reads two
 * volatile fields that any thread may change at any time. warning and logException are plain
 * aliases of warn and error, and the BtErrorInfo form takes its tag, message and throwable from
 * that object.
 */
package app.binary;

import android.util.Log;

import app.telematics2.BtErrorInfo;
import bluetooth.LogLevelController;

/**
 * Logger of the Bluetooth add-on. Lines go to the logger the app hands in through
 * BluetoothManager.setLogger, else to logcat. While logging is disabled only errors are written.
 */
public final class BleLog {

    /**
     * Starts true, so every level is written until setEnabled(false); volatile so a change on one
     * thread is seen by logging on others.
     */
    private static volatile boolean enabled = true;
    /**
     * Null until setLogger is called; setting it back to null sends output to logcat again.
     */
    private static volatile LogLevelController logger;

    private BleLog() {
    }

    public static void setEnabled(boolean enable) {
        enabled = enable;
    }

    public static void setLogger(LogLevelController appLogger) {
        logger = appLogger;
    }

    public static void debug(String tag, String message) {
        log(Log.DEBUG, tag, message, null);
    }

    public static void info(String tag, String message) {
        log(Log.INFO, tag, message, null);
    }

    public static void warn(String tag, String message) {
        log(Log.WARN, tag, message, null);
    }

    public static void warning(String tag, String message) {
        warn(tag, message);
    }

    public static void error(String tag, String message) {
        log(Log.ERROR, tag, message, null);
    }

    public static void error(String tag, String message, Throwable throwable) {
        log(Log.ERROR, tag, message, throwable);
    }

    public static void error(BtErrorInfo info) {
        log(Log.ERROR, info.getTag(), info.getMessage(), info.getThrowable());
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    private static void log(int priority, String tag, String message, Throwable throwable) {
        // Priorities rise from DEBUG to ERROR, so with logging off DEBUG, INFO and WARN return
        // here while ERROR still passes.
        if (!enabled && priority < Log.ERROR) {
            return;
        }
        // Read once into a local so a setLogger(null) on another thread between the check and the
        // call cannot leave a null sink.
        LogLevelController sink = logger;
        if (sink != null) {
            sink.log(priority, tag, message, throwable);
        } else {
            // Log.println takes no Throwable, so for logcat the stack trace is appended to the
            // message after a newline.
            Log.println(priority, tag, throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable));
        }
    }
}
