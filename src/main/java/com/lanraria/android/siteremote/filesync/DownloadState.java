/*
 * Mutable, serializable progress record for one download: a running byte count plus completed and
 * failed flags. HttpTaskDownloader updates one instance on its download thread and hands that same
 * instance out through getState and its callbacks.
 */
package com.lanraria.android.siteremote.filesync;

import java.io.Serializable;

public class DownloadState implements Serializable{

    private static final long serialVersionUID = 1L;
    
    /**
     * Held as a long so the total across many files can pass the int range of each chunk added.
     * Only addDownloadedBytes changes it after construction.
     */
    private long downloadedBytes;
    
    private boolean isCompleted;

    private boolean isFailed;
    
    public DownloadState(int downloadedBytes, boolean isCompleted, boolean isFailed) {
        this.downloadedBytes = downloadedBytes;
        this.isCompleted = isCompleted;
        this.isFailed = isFailed;
    }
    
    public void addDownloadedBytes(int downloadedBytes) {
        this.downloadedBytes += downloadedBytes;
    }
    
    public long getDownloadedBytes() {
        return this.downloadedBytes;
    }
    
    public void setCompleted(boolean isCompleted) {
        this.isCompleted = isCompleted;
    }
    
    public boolean getCompleted() {
        return this.isCompleted;
    }
    
    public void setFailed(boolean isFailed) {
        this.isFailed = isFailed;
    }
    
    public boolean getFailed() {
        return this.isFailed;
    }
}
