/*
 * Serializable progress record of one torrent: completion flag, downloaded byte count, piece
 * bitmap, name, info hash and a TorrentState.
 */
package com.lanraria.android.siteremote.filesync;

import java.io.Serializable;

public class TorrentPeerState implements Serializable
{
	private static final long serialVersionUID = 1L;

	public boolean Complete;

	public long DataBytesDownloaded;

	public byte[] BitMap;

	public String Name;

	public String InfoHash64;

	public TorrentState state;

	public boolean IsFailed()
	{
		return this.state == TorrentState.Error;
	}

	public void SetFailed(boolean value)
	{
		// Clearing the failure always sets Downloading, so a Seeding state becomes Downloading
		// after SetFailed(false).
		this.state = value ? TorrentState.Error : TorrentState.Downloading;
	}

	/**
	 * state is not set here, so it stays null until assigned, and IsFailed then reports false.
	 */
	public TorrentPeerState(boolean complete, long dataBytesDownloaded, String infoHash64, String name, byte[] bitmap)
	{
		this.Complete = complete;
		this.DataBytesDownloaded = dataBytesDownloaded;
		this.InfoHash64 = infoHash64;
		this.Name = name;
		this.BitMap = bitmap;
	}
}
