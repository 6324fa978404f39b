/*
 * Serializable snapshot of a torrent's progress: completion flag, downloaded byte count, info
 * hash, name, piece bitmap and TorrentState.
 */
package com.lanraria.siteremote.filesync;

import java.io.Serializable;

/**
 * This class implements information about the torrent class 
 *  	
 */
public class TorrentPeerState implements Serializable
{
	private static final long serialVersionUID = 1L;
	public boolean Complete;
	public long DataBytesDownloaded;
	public String InfoHash64;
	public String Name;
	public byte[] BitMap;
	/**
	 * The constructor leaves this null, so IsFailed stays false until SetFailed or a direct
	 * assignment.
	 */
	public TorrentState torrentState;
	
	public TorrentPeerState(
		boolean completed, 
		long downloadedBytes,
		String infohash64,
		String name, 
		byte[] bitmap) 
	{
		this.Complete = completed;
		this.DataBytesDownloaded = downloadedBytes;
		this.InfoHash64 = infohash64;
		this.Name = name;
		this.BitMap = bitmap;
	}	
	
	public boolean IsFailed() {
		return torrentState == TorrentState.Error;
	}
	
	/**
	 * SetFailed(false) sets Downloading, replacing any other state such as Seeding or Paused.
	 */
	public void SetFailed(boolean failed) {
		this.torrentState = failed ? TorrentState.Error : TorrentState.Downloading;
	}
}
