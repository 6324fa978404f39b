/*
 * Mutable progress record for one task download: bytes received so far, completed and failed
 * flags, and the message of the exception that caused the failure.
 */
package com.lanraria.siteremote.filesync;

import java.io.Serializable;

public class DownloadState implements Serializable {
	
	private static final long serialVersionUID = 1L;
	
	public DownloadState(int downloadedBytes, boolean completed, boolean failed) {
		this.downloadedBytes = downloadedBytes;
		this.isCompleted = completed;
		this.isFailed = failed;
	}

	public void addDownloadedBytes(int n) {
		this.downloadedBytes += n;
	}

	public boolean getCompleted() {
		return isCompleted;
	}

	public long getDownloadedBytes() {
		return downloadedBytes;
	}

	public boolean getFailed() {
		return isFailed;
	}

	public String getMessage() {
		return message;
	}

	public void setCompleted(boolean value) {
		isCompleted = value;
	}

	public void setFailed(boolean value) {
		isFailed = value;
	}
	
	/**
	 * Also copies the exception's message, which otherwise stays null; the plain setFailed leaves
	 * any earlier message in place.
	 */
	public void setFailed(boolean value, Exception ex) {
		isFailed = value;
		message = ex.getMessage();
	}

	private String message;

	private long downloadedBytes;

	private boolean isCompleted;

	private boolean isFailed;

}
