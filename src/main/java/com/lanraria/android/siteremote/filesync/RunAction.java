/*
 * A task body like Runnable, except that it may throw checked exceptions.
 */
package com.lanraria.android.siteremote.filesync;

public interface RunAction {
	void run() throws Exception;
}
