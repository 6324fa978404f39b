package com.lanraria.android.siteremote.filesync;

/**
 * Stages of a sync task. Declaration order fixes ordinal() values.
 */
public enum SyncStage {
	/** Prepare the target machines folder structure */
	PrepareTarget, 
	
	/** Adding preload to torrent client */
	AddToTorrent,
	
	/** download */
	Downloading, 
	
	/** Waiting for synchronization date */
	WaitForAppointment, 
	
	/** Now synchronizing */
	Synchronizing, 
	
	/** Synchronization completed or paused */
	Synchronized,
}
