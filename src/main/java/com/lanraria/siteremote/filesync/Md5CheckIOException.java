/*
 * IOException raised when a downloaded file fails its MD5 check.
 */
package com.lanraria.siteremote.filesync;

import java.io.IOException;

public class Md5CheckIOException extends IOException {

	private static final long serialVersionUID = 1L;
	
	public Md5CheckIOException() {
		super("MD5 check failed.");
	}

}
