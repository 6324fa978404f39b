package com.lanraria.siteremote.webdav;

/**
 * A notification with no arguments; no new value is passed.
 */
public interface DownloadTimeChangedListener
{
    /**
     * The download time has changed.
     */
    public void downloadTimeChanged();
}
