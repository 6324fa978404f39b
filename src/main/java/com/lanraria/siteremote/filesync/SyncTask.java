package com.lanraria.siteremote.filesync;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Serializable with a fixed serialVersionUID of 1.
 */
public class SyncTask implements Serializable
{
    private static final long serialVersionUID = 1L;

    /// <summary>
    /// The default download directory of the torrent.
    /// </summary>
    public static final String DefaultDestinationDir = "$(LanraRiaData)/SiteRemote/Sync";

    /// <summary>
    /// The default download directory of the torrent with placeholders, usable for display purposes.
    /// </summary>
    public static final String DefaultDestinationDirDisplayString = DefaultDestinationDir;

    /// <summary>
    /// The destination dir.
    /// </summary>
    public String DestinationDir;

    /// <summary>
    /// The info hash 64 value of the info dictionary of the torrent file.
    /// </summary>
    public String TorrentInfoHash64;

    /// <summary>
    /// The torrent definition to download.
    /// </summary>
    public TorrentTask TorrentTask;

    /// <summary>
    /// The min time UTC when the driver should start synchronizing.
    /// </summary>
    public DateTime MinSyncTimeUtc;

    /**
     * Numeric SyncState code, read back through SyncState.find. The default 0 maps to Running.
     */
    private int State;

    public SyncTask()
    {

    }

    public SyncState getState()
    {
        return SyncState.find(State);
    }

    @Override
    public String toString()
    {
        // Expects State to hold a code that SyncState.find recognises.
        return "State=" + getState().toString() + "; Path:" + DestinationDir;
    }
}
