package com.lanraria.ui;

import android.os.Looper;

import com.google.inject.Inject;
import com.google.inject.Singleton;

import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

/**
 * Runs work on the UI thread through the UIHandler. A call made on the UI thread itself runs
 * inline, since waiting there for the UI thread would never return.
 */
@Singleton
public class UIThread implements UIThreadInterface {

	private final UIHandler handler;

	@Inject
	public UIThread(UIHandler handler) {
		this.handler = handler;
	}

	@Override
	public void run(Runnable runnable) {
		handler.post(runnable);
	}

	@Override
	public <T> T invokeMethod(Callable<T> callable) throws Exception {
		if (Looper.myLooper() == handler.getLooper()) {
			return callable.call();
		}
		FutureTask<T> task = new FutureTask<T>(callable);
		handler.post(task);
		try {
			return task.get();
		} catch (ExecutionException e) {
			Throwable cause = e.getCause();
			if (cause instanceof Exception) {
				throw (Exception) cause;
			}
			throw new RuntimeException(cause);
		}
	}
}
