package com.lanraria.android.siteremote.filesync;

/**
 * Error codes of a sync task. Reordering the constants changes their ordinal() values.
 */
public enum SyncErrors {
	/** No error  */
	None, 
	
	/**
	* Probably problems with the firewall or port forwarding and there is no UPnP router. 
	 */
	FirewallOrNatNotOpen, 
	
	/**
	* Torrent service, used to receive torrents, is not available  
	 */
	ServiceNotAvailable,
	
	/**
	* Torrent download is stopped 
	 */
	TorrentStopped,
	
	/**
	* The torrent was not added to the torrent client 
	 */
	AddToTorrentFailed, 
	
	/**
	* Starting/stopping the torrent failed 
	 */
	TorrentStartStopFailed, 
	
	/**
	* Could not copy downloaded files to their final destinations 
	 */
	CopyFailed, 
	
	/**
	* Not enough disk space on target machine 
	 */
	NotEnoughDiskSpace,
}
