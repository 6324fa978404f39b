/*
 * Serializable description of a download for one torrent: target directory, running, overwrite and
 * sync flags, plus the torrent and its infoHash64.
 */
package com.lanraria.siteremote.filesync;

import java.io.Serializable;

public class TorrentTask implements Serializable 
{
	private static final long serialVersionUID = 1L;
	public String DownloadDir;
	public boolean IsRunning;
	public boolean Overwrite;
	public boolean Sync;
	private Torrent torrent;
	private String infoHash64;	
		
	/**
	 * Copies the flags and builds a new Torrent from the source's torrent; a null task throws
	 * NullPointerException, a null torrent ArgumentNullException.
	 */
	public TorrentTask(TorrentTask task) 
	{
		this.DownloadDir = task.DownloadDir;
		this.IsRunning = task.IsRunning;
		this.Overwrite = task.Overwrite;
		this.Sync = task.Sync;
		this.torrent = new Torrent(task.torrent);
		this.infoHash64 = task.infoHash64;
	}

	public Torrent GetTorrent() {
		return this.torrent;
	}
	
	public String GetTorrentInfoHash64() {
		return this.infoHash64;
	}
}
