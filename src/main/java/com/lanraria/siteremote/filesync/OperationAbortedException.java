/*
 * Checked exception signalling that a stop request cancelled work.
 */
package com.lanraria.siteremote.filesync;

class OperationAbortedException extends Exception {

	private static final long serialVersionUID = 1L;
	
	public OperationAbortedException() {
		super("Operation aborted.");
	}

}
