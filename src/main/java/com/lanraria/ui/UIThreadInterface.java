package com.lanraria.ui;

import java.util.concurrent.Callable;

/**
 * Runs work on the UI thread.
 */
public interface UIThreadInterface {

	/** Posts the runnable to the UI thread. */
	void run(Runnable runnable);

	/** Runs the call on the UI thread and waits for its result. */
	<T> T invokeMethod(Callable<T> callable) throws Exception;
}
