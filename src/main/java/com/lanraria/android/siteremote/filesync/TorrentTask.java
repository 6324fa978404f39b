/*
 * Serializable download request for one torrent: target directory, overwrite and sync flags, and a
 * running flag.
 */
package com.lanraria.android.siteremote.filesync;

import java.io.Serializable;

public class TorrentTask implements Serializable
{
	private static final long serialVersionUID = 1L;

	private Torrent torrent;

	private String infoHash64;

	public String DownloadDir;

	public boolean Overwrite;

	public boolean Sync;

	public boolean IsRunning;

	public TorrentTask(TorrentTask task)
	{
		this.DownloadDir = task.DownloadDir;
		this.IsRunning = task.IsRunning;
		this.Overwrite = task.Overwrite;
		this.Sync = task.Sync;
		// Copied through Torrent's copy constructor, so a null torrent throws
		// IllegalArgumentException and file entries are shared.
		this.torrent = new Torrent(task.torrent);
		this.infoHash64 = task.infoHash64;
	}

	public Torrent GetTorrent()
	{
		return this.torrent;
	}

	public String GetTorrentInfoHash64()
	{
		return this.infoHash64;
	}
}
