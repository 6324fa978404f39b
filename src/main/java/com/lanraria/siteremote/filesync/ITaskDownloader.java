/*
 * Contract for one task's downloader: control, progress state, piece bitmap.
 */
package com.lanraria.siteremote.filesync;

public interface ITaskDownloader {
	
	DownloadState getState();

	TorrentTask getTask();

	byte[] getBitMap();

	String getInfoHash64();
	
	void Start();

	void Stop();
}
