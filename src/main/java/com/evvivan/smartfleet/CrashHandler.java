/*
 * Handles any uncaught exception in four steps: it calls TorraVikManager cleanup, records the
 * crash through StringUtils2 and logs an error to FileLogger. It then passes the same thread and
 * exception to the handler that was the default when this object was constructed.
 */
package com.evvivan.smartfleet;

import app.BaseApplication;

import com.evvivan.framework.util.FileLogger;
import com.evvivan.framework.util.StringUtils2;

import torravik.TorraVikManager;

/**
 * This class is informed of a crash and is responsible for recording it.<br>
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler
{
	private final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(final Thread thread, final Throwable ex)
	{
		TorraVikManager.getInstance().cleanup();
		StringUtils2.recordCrash(BaseApplication.getAppContext());
		FileLogger.error("DefaultExceptionHandler", "App Crashed.", ex);
		defaultHandler.uncaughtException(thread, ex);
	}
}
