/*
 * Routes log messages from static calls onto one background thread, which writes each one to
 * logcat and appends a timestamped line to a per-hour file in a "logs" folder under the app's
 * external files directory. Callers go through getInstance, which takes the logger the application
 * supplies or builds one. log then posts each message to the thread's handler, where logNow
 * filters it by the level bitmask and appendToFile writes it. The current file, its writer, its
 * start time and the error flag carry over from one message to the next. A file is replaced when
 * its clock hour ends or it disappears; each new file gets a header, and files last changed more
 * than five days before today are removed.
 */
package com.evvivan.framework.util;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import app.BaseApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Logs to logcat and to an hourly log file on a background thread.
 */
public class FileLogger extends HandlerThread {

    /**
     * Shared logger returned by getInstance; it is set once, under the lock.
     */
    private static FileLogger instance;

    /** Constant to indicate to turn on all logging. */
    public static final int allLevels = LogLevel.ERROR.value + LogLevel.WARN.value + LogLevel.INFO.value
            + LogLevel.DEBUG.value;

    /**
     * Guards the lazy creation in getInstance so that two threads cannot both build a logger.
     */
    private static final Object lock = new Object();

    /**
     * Bitmask of LogLevel values; a level is enabled when its bit is set here.
     */
    private int enabledLevels;

    /**
     * Epoch milliseconds at which enabledLevels reverts to allLevels, or -1 when no reset is
     * pending.
     */
    private long resetAt = -1;

    private File logFile;

    private FileWriter writer;

    /**
     * Set when opening the log file throws; while it is set, lines are not written to the file
     * until a later reopen succeeds.
     */
    private boolean logError = false;

    // Time at which the current log file was opened
    private DateTime logStart;

    /** The handler used to handle logger job to another thread. */
    private Handler handler;

    /**
     * Opens the first log file before the thread starts, then creates the handler on the thread's
     * looper; getLooper only returns a looper once the thread has been started, so start must come
     * first.
     */
    protected FileLogger() {
        super("Logger");

        // Default of all
        setLevelsUntil(allLevels, -1);
        openLogFile();

        // starting actual log thread
        start();

        handler = new Handler(getLooper());
    }

    /**
     * Checks the mask after first applying any expired timed limit. Example: with mask 3 (ERROR
     * and WARN), DEBUG's value 8 gives 3 & 8 = 0, so debug is off; once resetAt has passed, the
     * mask becomes 15 and debug is on.
     */
    private boolean isLevelEnabled(LogLevel level) {
        if (resetAt > 0) {
            if ((resetAt - System.currentTimeMillis()) < 0) {
                enabledLevels = allLevels;
                resetAt = -1;
            }
        }
        return ((enabledLevels & level.getValue()) == level.getValue());
    }

    /**
     * Logs a debug message.
     */
    public static void debug(String tag, String message) {
        getInstance().log(Log.DEBUG, tag, message, null);
    }

    /**
     * Logs a debug message with a throwable.
     */
    public static void debug(String tag, String message, Throwable throwable) {
        getInstance().log(Log.DEBUG, tag, message, throwable);
    }

    /**
     * Logs an error message.
     */
    public static void error(String tag, String message) {
        getInstance().log(Log.ERROR, tag, message, null);
    }

    /**
     * Logs an error message with a throwable.
     */
    public static void error(String tag, String message, Throwable throwable) {
        getInstance().log(Log.ERROR, tag, message, throwable);
    }

    /**
     * Returns the shared logger, preferring the one provided by the application.
     */
    public static FileLogger getInstance() {
        // A logger held by the application takes precedence, so it, possibly a subclass, serves
        // all static calls. If lookup or construction throws, the error is printed and whatever
        // instance is currently held is returned.
        synchronized (lock) {
            try {
                if (instance == null) {
                    if (BaseApplication.getInstance() != null && BaseApplication.getInstance().getLogger() != null) {
                        instance = BaseApplication.getInstance().getLogger();
                    } else {
                        instance = new FileLogger();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return instance;
        }
    }

    /**
     * Logs an info message.
     */
    public static void info(String tag, String message) {
        getInstance().log(Log.INFO, tag, message, null);
    }

    // The same levels under the names that some callers use.

    public static void log(String tag, String message) {
        debug(tag, message);
    }

    public static void logDebug(String tag, String message) {
        debug(tag, message);
    }

    public static void logInfo(String tag, String message) {
        info(tag, message);
    }

    /**
     * Notice has no level of its own and is logged as info.
     */
    public static void logNotice(String tag, String message) {
        info(tag, message);
    }

    public static void logWarning(String tag, String message) {
        warn(tag, message);
    }

    public static void logWarning(String tag, String message, Throwable throwable) {
        warn(tag, message, throwable);
    }

    public static void logError(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    public static void logException(String tag, String message, Throwable throwable) {
        error(tag, message, throwable);
    }

    private void logNow(int priority, String tag, String message, Throwable throwable) {
        // In non-debug builds, every message is passed to onLogLine as "[tag] message" plus any
        // stack trace, before level filtering and without a time or level.
        if (BaseApplication.getInstance() != null && !BaseApplication.getInstance().isDebugBuild()) {
            String printStr = "[" + tag + "] " + message
                    + (throwable != null ? "\n" + Log.getStackTraceString(throwable) : "");
            onLogLine(printStr);
        }

        if (!isLevelEnabled(LogLevel.getLevelDef(priority))) {
            return;
        }
        // Level letter for the file line; getLevelDef returns one of the four levels, and each
        // case below sets the letter.
        String levelStr = "I";
        switch (LogLevel.getLevelDef(priority)) {
            case INFO: {
                Log.i(tag, message, throwable);
                levelStr = "I";
                break;
            }
            case WARN: {
                Log.w(tag, message, throwable);
                levelStr = "W";
                break;
            }
            case DEBUG: {
                Log.d(tag, message, throwable);
                levelStr = "D";
                break;
            }
            case ERROR: {
                Log.e(tag, message, throwable);
                levelStr = "E";
                break;
            }
        }

        StringBuilder builder = new StringBuilder();
        // Resulting line looks like "[date time:millis][W][Net] timeout", with any stack trace on
        // the following lines.
        builder.append("[").append(DateTime.now().toString("yyyy-MM-dd HH:mm:ss:SSS", Locale.US)).append("]");
        builder.append("[").append(levelStr).append("]").append("[").append(tag).append("] ").append(message);
        if (throwable != null) {
            builder.append("\n").append(Log.getStackTraceString(throwable));
        }
        // Without an application there is no folder to write to, so the message goes only to
        // logcat.
        if (BaseApplication.getInstance() != null) {
            appendToFile(builder.toString());
        }
    }

    private void appendToFile(String message) {
        boolean needNewLogFile = false;
        // A missing file, either never opened or deleted, forces a reopen unless the last open
        // failed.
        if (!logError && (logFile == null || !logFile.exists())) {
            needNewLogFile = true;
        } else {
            // Open a new file when the hour of the current one has passed
            if (logStart != null) {
                // Compares the calendar year, month, day and hour, so a file opened at 14:59 is
                // replaced by the first message at 15:00, matching the hour in its name.
                DateTime currentDT = DateTime.now();
                if (currentDT.getYear() != logStart.getYear() || currentDT.getMonthOfYear() != logStart.getMonthOfYear()
                        || currentDT.getDayOfMonth() != logStart.getDayOfMonth() || currentDT.getHourOfDay() != logStart
                        .getHourOfDay()) {
                    needNewLogFile = true;
                }
            } else {
                needNewLogFile = true;
            }
        }
        if (needNewLogFile) {
            openLogFile();
        }

        // The writer is created lazily in append mode and flushed after every line, so each line
        // reaches the file at once; write errors are printed and the line is dropped.
        if (logFile != null && !logError && logFile.exists()) {
            try {
                if (writer == null) {
                    writer = new FileWriter(logFile, true);
                }
                writer.append(message);
                writer.append("\n");
                writer.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void openLogFile() {
        if (BaseApplication.getInstance() == null) {
            return;
        }

        try {
            // Close previous writer
            Writer previous = writer;
            // Closes the previous file's writer so the new file gets its own; errors on close are
            // ignored.
            if (previous != null) {
                try {
                    previous.close();
                } catch (Exception e) {
                    // Do Nothing
                }
                writer = null;
            }

            // This is the same folder that deleteOldLogs scans.
            File logDir = new File(BaseApplication.getAppContext().getExternalFilesDir(null), "/logs/");
            // If the folder cannot be created, the method returns with no writer and with logError
            // unchanged.
            if (!logDir.exists() && !logDir.mkdirs()) {
                return;
            }

            // Delete old log files
            deleteOldLogs(DateTime.now().withTime(0, 0, 0, 0).minusDays(5));

            // The name has hour precision, so two opens in the same hour, for example at 10:05 and
            // 10:40, both append to the file ending "_10.log".
            logStart = DateTime.now();
            logFile = new File(logDir, "Evvivan_Log_" + logStart.toString("yyyy-MM-dd_HH", Locale.US) + ".log");
            if (!logFile.exists()) {
                logFile.createNewFile();
            }

            if (logFile != null) {
                try {
                    if (writer == null) {
                        writer = new FileWriter(logFile, true);
                    }
                    // Every open writes a header with the app version and device details, so one
                    // file can hold several headers.
                    writer.append("-------------------------------------------------------------");
                    writer.append("\n");
                    writer.append("App Version: ").append(BaseApplication.getInstance().getVersionName());
                    writer.append(", App VersionCode: ").append(
                            String.valueOf(BaseApplication.getInstance().getVersionCode()));
                    writer.append("\n");
                    writer.append("Brand: ").append(Build.BRAND);
                    writer.append(", Model: ").append(Build.MODEL);
                    writer.append(", SDK: ").append(String.valueOf(Build.VERSION.SDK_INT));
                    writer.append(", Release: ").append(Build.VERSION.RELEASE);
                    writer.append("\n");
                    writer.append("-------------------------------------------------------------");
                    writer.append("\n");
                    writer.flush();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Success clears the error flag; any exception above sets it, which pauses file writes
            // until the hourly check triggers another open.
            logError = false;
        } catch (Exception e) {
            logError = true;
            e.printStackTrace();
        }
    }

    /**
     * Logs a warning message.
     */
    public static void warn(String tag, String message) {
        getInstance().log(Log.WARN, tag, message, null);
    }

    /**
     * Logs a warning message with a throwable.
     */
    public static void warn(String tag, String message, Throwable throwable) {
        getInstance().log(Log.WARN, tag, message, throwable);
    }

    /**
     * Returns at once; the message is handled later on the logger thread in posting order, and its
     * level is checked only then, against the mask at that moment.
     */
    public void log(final int pri, final String tag, final String message, final Throwable throwable) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Catching here stops one failing message, including one that runs out of memory,
                // from ending the handler thread and all later logging.
                try {
                    logNow(pri, tag, message, throwable);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    System.out.println("Received out of memory while processing logs.");
                }
            }
        });
    }

    /**
     * Method used to delete older logs based on input.
     */
    public void deleteOldLogs(DateTime date) {
        // Deletes every plain file in the logs folder whose last-modified day begins before the
        // given time. With the cutoff openLogFile passes (midnight five days back), a file
        // modified on day 10 is kept while today is day 15 and is deleted on day 16.
        File logDir = new File(BaseApplication.getAppContext().getExternalFilesDir(null), "/logs/");
        File[] files = logDir.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file != null && file.isFile()) {
                    // A failure on one file is printed and the remaining files are still checked.
                    try {
                        DateTime fileAddedOn = new DateTime(file.lastModified());
                        if (date.isAfter(fileAddedOn.withTime(0, 0, 0, 0))) {
                            file.delete();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * Can be overridden by sub classes to receive logged messages for further processing.
     */
    protected void onLogLine(String line) {
        // Do nothing by default
    }

    /**
     * Gets enabled levels.
     */
    public int getEnabledLevels() {
        return enabledLevels;
    }

    /**
     * Sets enabled levels.
     */
    public void setEnabledLevels(int enabledLevels) {
        // Replaces the mask without touching resetAt, so a pending timed reset still restores all
        // levels later.
        this.enabledLevels = enabledLevels;
    }

    /**
     * Alias for getEnabledLevels under the mask name, with a matching setter below.
     */
    public int getLogLevelMask() {
        return getEnabledLevels();
    }

    public void setLogLevelMask(int levels) {
        setEnabledLevels(levels);
    }

    /**
     * Sets the levels until the given time; without a future time all levels are enabled.
     */
    public void setLevelsUntil(int levels, long until) {
        // A zero, negative or past time restores all levels at once. Example: setLevelsUntil(1,
        // now + 60000) logs only errors for one minute, after which isLevelEnabled restores the
        // mask to 15.
        this.enabledLevels = levels;
        resetAt = until;
        if (resetAt <= 0 || (resetAt - System.currentTimeMillis()) < 0) {
            enabledLevels = allLevels;
            resetAt = -1;
        }
    }

    /**
     * Each value is a separate bit, so levels combine into a mask by addition or OR; allLevels is
     * 1 + 2 + 4 + 8 = 15.
     */
    public enum LogLevel {
        ERROR(1), WARN(2), INFO(4), DEBUG(8);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        /**
         * Maps android.util.Log priorities to levels; any other priority, such as VERBOSE or
         * ASSERT, is treated as INFO.
         */
        private static LogLevel getLevelDef(int priority) {
            switch (priority) {
                case Log.ERROR:
                    return ERROR;

                case Log.WARN:
                    return WARN;

                case Log.DEBUG:
                    return DEBUG;

                default:
                    return INFO;
            }
        }

        public int getValue() {
            return value;
        }

        @Override
        public String toString() {
            return name();
        }
    }

}
