/*
 * An IOException marking a file that failed its MD5 check, so the retry path handles it like other
 * I/O errors.
 */
package com.lanraria.android.siteremote.filesync;

import java.io.IOException;

public class Md5CheckIOException extends IOException {

	private static final long serialVersionUID = 1L;

	public Md5CheckIOException() {
        super("MD5 check failed.");
    }	
}
