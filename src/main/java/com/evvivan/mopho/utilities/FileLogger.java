/*
 * Logs to logcat and to hourly files in the app's external sselogs directory through one
 * background HandlerThread. The static entry points use a lazily created singleton and post each
 * message to that thread's Handler. After the first file open in the constructor, filtering,
 * formatting and file writes run one message at a time in posting order. Each message is checked
 * against a level mask that setEnabledLevels can override until a deadline. The file switches when
 * the hour changes, and files older than five days are deleted whenever one is opened.
 */
package com.evvivan.mopho.utilities;

import org.joda.time.base.AbstractDateTime;
import org.joda.time.base.AbstractInstant;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.Log;

import com.evvivan.mopho.MophoClient;

import java.io.File;
import java.io.FileWriter;
import java.io.Writer;
import java.util.Locale;

import org.joda.time.DateTime;

/**
 * Utility to write logs to file.
 */
public final class FileLogger extends HandlerThread
{
	private static FileLogger instance;

	/**
	 * The bits are distinct, so their sum equals their OR: 1+2+8+4 = 15 enables all four levels.
	 * This is the default that overrides fall back to.
	 */
	public static final int enabledLevels =
			LogLevel.ERROR.mask +
			LogLevel.WARN.mask +
			LogLevel.DEBUG.mask +
			LogLevel.INFO.mask;

	private File logFile;
	private DateTime logDate;
	private FileWriter writer;
	/**
	 * Set when openLogFile throws, and cleared by a successful open.
	 */
	private boolean writeFailed = false;

	/**
	 * Absolute deadline in epoch milliseconds for a temporary levelMask, or -1 when none is
	 * active.
	 */
	private long overrideUntil;
	private boolean overrideActive = false;
	private int levelMask;

	private final Handler handler;

	private FileLogger()
	{
		super("Logger");
		// Order matters here. The file opens on the calling thread, which needs MophoClient's
		// context, and start must come before getLooper, which waits until the looper exists.
		setEnabledLevels(enabledLevels, -1);
		openLogFile();
		start();
		handler = new Handler(getLooper());
	}

	public static synchronized FileLogger getInstance()
	{
		if (instance == null) {
			instance = new FileLogger();
		}
		return instance;
	}

	private void log(int priority, String tag, String message, Throwable throwable)
	{
		if (!isLevelEnabled(LogLevel.levelFor(priority))) {
			return;
		}

		String level = "I";
		switch (LogLevel.levelFor(priority)) {
			case INFO:
				Log.i(tag, message, throwable);
				level = "I";
				break;
			case WARN:
				Log.w(tag, message, throwable);
				level = "W";
				break;
			case ERROR:
				Log.e(tag, message, throwable);
				level = "E";
				break;
			case DEBUG:
				// Debug lines always go to the file, but they reach logcat only once MophoClient
				// has started.
				if (MophoClient.isStarted()) {
					Log.d(tag, message, throwable);
				}
				level = "D";
				break;
		}

		StringBuilder sb = new StringBuilder();
		// Lines look like [yyyy-MM-dd HH:mm:ss:SSS][D][Tag] message, with any stack trace
		// following on new lines.
		sb.append("[").append(DateTime.now().toString("yyyy-MM-dd HH:mm:ss:SSS", Locale.US))
				.append("]");
		sb.append("[").append(level).append("]");
		sb.append("[").append(tag).append("] ");
		sb.append(message);

		if (throwable != null) {
			sb.append("\n").append(Log.getStackTraceString(throwable));
		}

		writeLine(sb.toString());
	}

	private void writeLine(String line)
	{
		// A missing or deleted file is reopened. Otherwise any change of hour, day, month or year
		// rolls over, so a line at 14:00 after one at 13:59 opens a new file whose name ends in
		// _14.
		if (!writeFailed && (logFile == null || !logFile.exists())) {
			openLogFile();
		}
		else {
			// Start a new log file when the hour changes
			AbstractDateTime date = DateTime.now();
			if ((date.getHourOfDay() != logDate.getHourOfDay() || date.getDayOfMonth() != logDate.getDayOfMonth() || date.getMonthOfYear() != logDate.getMonthOfYear() ||
					date.getYear() != logDate.getYear())) {
				openLogFile();
			}
		}

		if (logFile != null && !writeFailed && logFile.exists()) {

			try {
				if (writer == null) {
					writer = new FileWriter(logFile, true);
				}

				// Each line is flushed at once; if the write fails, the error is printed and the
				// line is lost.
				writer.append(line).append("\n");
				writer.flush();
			}
			catch (Exception ex) {
				ex.printStackTrace();
			}
		}
	}

	public static void debug(String tag, String msg)
	{
		getInstance().enqueue(Log.DEBUG, tag, msg, null);
	}

	private boolean isLevelEnabled(LogLevel level)
	{
		// An expired override is cleared lazily here, which restores the default mask.
		if (overrideActive) {
			long diff = overrideUntil - System.currentTimeMillis();
			if (diff < 0) {
				levelMask = enabledLevels;
				overrideUntil = -1;
				overrideActive = false;
			}
		}

		return ((levelMask & level.mask) == level.mask);
	}

	public static void error(String tag, String msg)
	{
		getInstance().enqueue(Log.ERROR, tag, msg, null);
	}

	public static void errorWithCause(String tag, String msg, Throwable throwable)
	{
		getInstance().enqueue(Log.ERROR, tag, msg, throwable);
	}

	public static void info(String tag, String msg)
	{
		getInstance().enqueue(Log.INFO, tag, msg, null);
	}

	private void openLogFile()
	{
		try {
			if (writer != null) {
				try {
					writer.close();
				}
				catch (Exception ignored) {
				}
				writer = null;
			}

			File logFileDir = new File(MophoClient.getContext().getExternalFilesDir(null),
									   "/sselogs/");

			if (!logFileDir.exists()) {
				if (!logFileDir.mkdirs()) {
					return;
				}
			}
			// Days are compared at midnight and isAfter is strict, so a file last modified six
			// days ago is deleted and one from five days ago is kept.
			AbstractInstant cutoffDate = DateTime.now().withTime(0, 0, 0, 0).minusDays(5);
			File[] logFiles = logFileDir.listFiles();
			if (logFiles != null && logFiles.length > 0) {

				for (File logFile : logFiles) {

					if (logFile == null || !logFile.isFile()) {
						continue;
					}

					try {
						DateTime fileDate =
								new DateTime(logFile.lastModified()).withTime(0, 0, 0, 0);

						if (cutoffDate.isAfter(fileDate)) {
							logFile.delete();
						}
					}
					catch (Exception ex) {
						ex.printStackTrace();
					}

				}
			}

			logDate = DateTime.now();
			// The name holds the date and hour, so reopening within the same hour appends to the
			// same file; the dashed line marks each open.
			logFile = new File(logFileDir,
							   "Sse_Log_" + logDate.toString("yyyy-MM-dd_HH", Locale.US) + ".log");
			if (!logFile.exists()) {
				logFile.createNewFile();
			}
			if (logFile != null) {
				try {
					if (writer == null) {
						writer = new FileWriter(logFile, true);
					}
					writer.append("-------------------------------------------------------------");
					writer.append("\n");
					writer.flush();
				}
				catch (Exception e) {
					e.printStackTrace();
				}
			}
			writeFailed = false;
		}
		catch (Exception ex) {
			writeFailed = true;
			ex.printStackTrace();
		}
	}

	public void setEnabledLevels(int mask, long duration)
	{
		levelMask = mask;
		overrideUntil = duration;

		// duration is an absolute time in epoch milliseconds. The override starts only if it is
		// positive and not already past; otherwise the defaults return. For example, passing 1
		// with now plus 60,000 logs only errors for one minute.
		if (duration > 0 && overrideUntil - System.currentTimeMillis() >= 0) {
			overrideActive = true;
		}
		else {
			levelMask = enabledLevels;
			overrideUntil = -1;
			overrideActive = false;
		}
	}

	public void enqueue(final int level, final String tag, final String message, final Throwable throwable)
	{
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				// Exceptions and OutOfMemoryError are caught so that one failing message does not
				// escape the Handler callback.
				try {
					log(level, tag, message, throwable);
				}
				catch (Exception ex) {
					ex.printStackTrace();
				}
				catch (OutOfMemoryError err) {
					System.out.println("Received out of memory while processing logs.");
				}
			}
		});
	}

	public enum LogLevel {

		ERROR(1), WARN(2), INFO(4), DEBUG(8);

		public final int mask;

		LogLevel(int i) {
			this.mask = i;
		}

		private static LogLevel levelFor(int priority) {
			// Priorities with no matching level, such as VERBOSE or ASSERT, map to INFO.
			switch (priority) {
				case Log.DEBUG:
					return DEBUG;
				case Log.WARN:
					return WARN;
				case Log.ERROR:
					return ERROR;
				default:
					return INFO;
			}
		}

		@Override
		public String toString() {
			return name();
		}
	}
}
