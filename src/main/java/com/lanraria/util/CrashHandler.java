package com.lanraria.util;

/**
 * The default handler of uncaught exceptions: logs the crash, then hands it on to the handler
 * that was the default when this one was made.
 */
public class CrashHandler implements Thread.UncaughtExceptionHandler {

	private final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();

	@Override
	public void uncaughtException(Thread thread, Throwable throwable) {
		Log.getInstance().fatal(Log.AppNames.lanraRiaAndroid, 0,
				"Uncaught exception in thread " + thread.getName() + ": " + Log.getInstance().stackTraceOf(throwable));
		if (previous != null && previous != this) {
			previous.uncaughtException(thread, throwable);
		}
	}
}
