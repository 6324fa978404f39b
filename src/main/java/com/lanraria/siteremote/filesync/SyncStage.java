package com.lanraria.siteremote.filesync;

/**
 * Stage recorded in SyncTaskState.Stage. IsSynchronized is true only for Synchronized.
 */
public enum SyncStage
{
    /// <summary>
    /// The target folder is being prepared for downloading.
    /// </summary>
    PrepareTarget,

    /// <summary>
    /// The torrent task is added to torrent service.
    /// </summary>
    AddToTorrent,

    /// <summary>
    /// We are waiting for the torrent download to complete.
    /// </summary>
    Downloading,

    /// <summary>
    /// Torrent task waits for synchronization appointment.
    /// </summary>
    WaitForAppointment,

    /// <summary>
    /// Right now synchronizing.
    /// </summary>
    Synchronizing,

    /// <summary>
    /// The torrent content has been synchronized.
    /// </summary>
    Synchronized,
}
