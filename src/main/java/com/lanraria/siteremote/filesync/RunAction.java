/*
 * Runnable-like action whose run may throw any checked exception.
 */
package com.lanraria.siteremote.filesync;

public interface RunAction {

	void run() throws Exception;
	
}
