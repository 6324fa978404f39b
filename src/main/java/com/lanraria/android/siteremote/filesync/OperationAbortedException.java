/*
 * Thrown once the stop event is seen, so the download ends as aborted rather than failed.
 */
package com.lanraria.android.siteremote.filesync;

class OperationAbortedException extends Exception {

	private static final long serialVersionUID = 1L;

	public OperationAbortedException() {
        super("Operation aborted.");
    }

}
