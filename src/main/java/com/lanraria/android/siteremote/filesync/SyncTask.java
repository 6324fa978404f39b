package com.lanraria.android.siteremote.filesync;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * A file synchronization task.
 */
public class SyncTask implements Serializable {



	/** Default value of the {@link #DestinationDir} path. */
	public static final String DefaultDestinationDir = "$(LanraRiaData)/SiteRemote/Sync";
	
	/** Default value to display in GUI of the {@link #DestinationDir} path. */
	public static final String DefaultDestinationDirDisplayString = DefaultDestinationDir;

	/**
	 * Must change if the serialized fields change incompatibly, or old serialized data will fail
	 * to load.
	 */
	private static final long serialVersionUID = 1L;

	/** The torrent task to download. */
	public TorrentTask TorrentTask;
	
	/** The info hash of the torrent file to download. */
	public String TorrentInfoHash64;

	/** The directory in which all synced files will be located. This may contain environmental variable tokens. */
	public String DestinationDir;

	/** The minimum time at which syncing should start, in UTC.*/	
	public DateTime MinSyncTimeUtc;

	/**
	 * numeric value of enum SyncState
	 */
	private int State;
	
	/**
	 * Null when State matches no SyncState. An unset State is 0, which maps to Running.
	 */
	public SyncState getState() {
		return SyncState.find(State);
	}
}
