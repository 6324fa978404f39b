package com.lanraria.siteremote.filesync;

/**
 * Reasons a sync task reports through SyncTaskState.LastError. None means no error, and HasError
 * treats every other value, including null, as an error.
 */
public enum SyncErrors 
{
    /// <summary>
    /// No error available.
    /// </summary>
    None,

    /// <summary>
    /// Torrent client did not report to site server for a long time.
    /// </summary>
    FirewallOrNatNotOpen,

    /// <summary>
    /// The torrent service failed to start-up. Compatibility loss or fatal improper setup detected.
    /// </summary>
    ServiceNotAvailable,

    /// <summary>
    /// The torrent task stopped downloading unexpectedly.
    /// </summary>
    TorrentStopped,

    /// <summary>
    /// The device synchronizer failed to add a valid torrent file to the torrent service for download.
    /// </summary>
    AddToTorrentFailed,

    /// <summary>
    /// The torrent task failed to start or stop.
    /// </summary>
    TorrentStartStopFailed,

    /// <summary>
    /// Failed to copy the torrent data into the target directory.
    /// </summary>
    CopyFailed,

    /// <summary>
    /// Not enough disk space available for download directory.
    /// </summary>
    NotEnoughDiskSpace,
}
