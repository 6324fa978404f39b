/*
 * Serializable snapshot of one sync task's progress, tied to a torrent info hash, holding its
 * stage, creation and step-change times, and the last error code with its text.
 */
package com.lanraria.android.siteremote.filesync;

import java.io.Serializable;

import org.joda.time.DateTime;

public class SyncTaskState implements Serializable
{
	private static final long serialVersionUID = 1L;

	public DateTime CreationTimeUtc;

    public String TorrentInfoHash64;

    public DateTime LastStepChangeTimeUtc;

    public SyncStage Stage;

	public SyncErrors LastError;

    public String LastErrorText;

    public SyncTaskState(String infoHash64, DateTime creationTimeUtc, SyncStage stage, DateTime lastStepChangeTimeUtc)
    {
    	this.TorrentInfoHash64 = infoHash64;
    	this.CreationTimeUtc = creationTimeUtc;
    	this.Stage = stage;
    	this.LastStepChangeTimeUtc = lastStepChangeTimeUtc;
    }
    
    /**
     * Only the LastError code is compared with SyncErrors.None; LastErrorText plays no part.
     */
    public boolean HasError()
    {
    	return this.LastError != SyncErrors.None;
    }

    public boolean IsSynchronized()
    {
    	return this.Stage == SyncStage.Synchronized;
    }

}
