/*
 * Manages several torrent tasks keyed by base64 info hash: adding with an HTTP prefix, lookup,
 * start, stop, removal and state queries, plus listeners notified of state changes.
 */
package com.lanraria.siteremote.filesync;

public interface IDownloader {

	void Add(TorrentTask task, String httpPrefix) throws Exception;

	TorrentTask Get(String infoHash64) throws TorrentNotFoundException;

	DownloadState GetState(String infoHash64) throws TorrentNotFoundException;

	void Remove(String infoHash64)
			throws TorrentNotFoundException;

	void Start(String infoHash64) throws TorrentNotFoundException, Exception;

	void Stop(String infoHash64) throws TorrentNotFoundException, Exception;
	
	void addStateChangedListener(StateChangedListener listener);
	
	void removeStateChangedListener(StateChangedListener listener);
	
	void close();
}
