package com.lanraria.async;

import com.lanraria.objectmodel.core.ObjectModel;

/**
 * An object model call that runs on an executor and answers the page's callback when done: with
 * null and the results of perform, or with the message of the exception that perform threw.
 */
public abstract class AsyncAction implements Runnable {

	private final ObjectModel objectModel;
	private final int callback;

	public AsyncAction(ObjectModel objectModel, int callback) {
		this.objectModel = objectModel;
		this.callback = callback;
	}

	public abstract Object[] perform() throws Exception;

	@Override
	public void run() {
		Object[] args;
		try {
			Object[] results = perform();
			int count = results == null ? 0 : results.length;
			args = new Object[count + 1];
			if (count > 0) {
				System.arraycopy(results, 0, args, 1, count);
			}
		} catch (Exception e) {
			args = new Object[] { e.getMessage() != null ? e.getMessage() : e.toString() };
		}
		objectModel.sendCallback(callback, null, args);
	}
}
