package com.lanraria.siteremote.filesync;

import java.io.Serializable;

import org.joda.time.DateTime;

/**
 * Serializable record of a sync task's current stage, timestamps and last error.
 */
public class SyncTaskState implements Serializable
{
	 private static final long serialVersionUID = 1L;

    /// <summary>
    /// The description of the last error as string. If HasError is false, then this field is null.
    /// </summary>
    public String LastErrorText;

    /// <summary>
    /// Time of torrent creation.
    /// </summary>
    public DateTime CreationTimeUtc;

    /// <summary>
    /// The last error.
    /// </summary>
    public SyncErrors LastError;

    /// <summary>
    /// The torrent download state.
    /// </summary>
    public SyncStage Stage;

    /// <summary>
    /// Time of last torrent step change.
    /// </summary>
    public DateTime LastStepChangeTimeUtc;

    /// <summary>
    /// The info hash 64 value of the torrent task.
    /// </summary>
    public String TorrentInfoHash64;
    
 // Constructor:
    public SyncTaskState(String torrentInfoHash64, DateTime creationTimeUtc, SyncStage torrentTaskStage, DateTime lastStepChangeTimeUtc)
    {
        TorrentInfoHash64 = torrentInfoHash64;
        CreationTimeUtc = creationTimeUtc;
        Stage = torrentTaskStage;
        LastStepChangeTimeUtc = lastStepChangeTimeUtc;
    }



    /**
     * True for every value other than None, including a LastError that is still null.
     */
    public boolean HasError()
    {
        return LastError != SyncErrors.None;
    }

    public boolean IsSynchronized()
    {
        return Stage == SyncStage.Synchronized;
    }
}
