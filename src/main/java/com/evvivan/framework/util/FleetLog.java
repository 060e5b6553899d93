package com.evvivan.framework.util;

/**
 Logging under the name that the e-log screen uses; the lines go to {@link FileLogger}.
 */
public final class FleetLog {

    private FleetLog() {
    }

    public static void debug(String tag, String message) {
        FileLogger.debug(tag, message);
    }
}
