/*
 * Contract for the downloader of one task. A caller builds it for a TorrentTask, calls Start and
 * Stop, and reads the piece bitmap, info hash and shared DownloadState while it runs.
 * HttpTaskDownloader implements it over HTTP.
 */
package com.lanraria.android.siteremote.filesync;

public interface ITaskDownloader {
    /// <summary>
    /// Gets the download bitmap.
    /// </summary>
    /// <value>The download bitmap.</value>
    byte[] getBitMap();

    /// <summary>
    /// Gets the info hash of the torrent this downloader was created with.
    /// </summary>
    /// <value>The info hash of the torrent this downloader was created with.</value>
    String getInfoHash64();

    /// <summary>
    /// Gets the state of the downloader.
    /// </summary>
    DownloadState getState();

    /// <summary>
    /// Gets the task this downloader was created with.
    /// </summary>
    TorrentTask getTask();

    /// <summary>
    /// Starts the download.
    /// </summary>
    void Start();

    /// <summary>
    /// Stops the download.
    /// </summary>
    void Stop();
}
