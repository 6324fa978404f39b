/*
 * Callbacks a task downloader uses for setup, credentials and progress reports. In
 * HttpTaskDownloader's run, BeforeDownload comes first, and GetCredential is called whenever an
 * HTTP client is built. OnStateChanged follows progress steps, and one of OnSuccess, OnAborted or
 * OnFailed ends the run. All of these are called on the download thread, not on the thread that
 * called Start.
 */
package com.lanraria.android.siteremote.filesync;

import com.lanraria.android.siteremote.ManualResetEvent;
import com.lanraria.android.siteremote.blackboard.Ref;

interface ITaskDownloaderResponsibility {
    /// <summary>
    /// Called before the download starts.
    /// </summary>
    /// <param name="downloader">The downloader.</param>
    /// <param name="stopEvent">The event signalled when the download is stopped.</param>
    void BeforeDownload(ITaskDownloader downloader, ManualResetEvent stopEvent);

    /// <summary>
    /// Gets the credential for download the files.
    /// </summary>
    /// <param name="userName">Name of the user.</param>
    /// <param name="password">The password.</param>
    void GetCredential(Ref<String> userName, Ref<String> password);

    /// <summary>
    /// Called when the download is aborted.
    /// </summary>
    void OnAborted(ITaskDownloader downloader);

    /// <summary>
    /// Called when the download failed.
    /// </summary>
    /// <param name="downloader">The downloader.</param>
    /// <param name="exception">The exception.</param>
    void OnFailed(ITaskDownloader downloader, Exception exception);

    /// <summary>
    /// Called when the downloader state changed.
    /// </summary>
    /// <param name="downloader">The downloader.</param>
    void OnStateChanged(ITaskDownloader downloader);

    /// <summary>
    /// Called when the download completed successfully.
    /// </summary>
    void OnSuccess(ITaskDownloader downloader);
}
