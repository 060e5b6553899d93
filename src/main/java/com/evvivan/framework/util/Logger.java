package com.evvivan.framework.util;

/**
 Logging under the short name that some classes use; the lines go to {@link FileLogger}.
 */
public final class Logger {

    private Logger() {
    }

    public static void debug(String tag, String message) {
        FileLogger.debug(tag, message);
    }

    public static void debug(String tag, String message, Throwable throwable) {
        FileLogger.debug(tag, message, throwable);
    }

    public static void error(String tag, String message) {
        FileLogger.error(tag, message);
    }

    public static void error(String tag, String message, Throwable throwable) {
        FileLogger.error(tag, message, throwable);
    }

    public static void f(String tag, String message) {
        debug(tag, message);
    }

    public static void log(String tag, String message) {
        debug(tag, message);
    }
}
