package com.lanraria.siteremote.filesync;

/// <summary>
/// Different states of a torrent task. A torrent task can be running or stopped. A task with errors has also a state, but
/// is not included in this enumeration.
/// </summary>
public enum SyncState
{
    /// <summary>
    /// The torrent is running and is trying to download files from the site server.
    /// </summary>
    Running(0),

    /// <summary>
    /// The torrent is stopped and will not try to download files from site server or other clients.
    /// </summary>
    Stopped(1),

    /// <summary>
    /// The paused torrent has finished downloading and partially synchronizing its files.
    /// </summary>
    Paused(2),
    
    Preparing(3);
    
    private int value = 0;
    private SyncState(int value)
    {
        this.value=value;
    }

    /**
     * Maps a stored numeric code back to its state, or returns null for an unknown code. SyncTask
     * stores this code, so the existing numbers must not change.
     */
    public static SyncState find(int code)
    {
        for(SyncState dat :SyncState.values())
        {
            if(dat.value==code)
                return dat;
        }
        return null;
    }
    
    public int toInteger()
    {
        return value;
    }    
}
