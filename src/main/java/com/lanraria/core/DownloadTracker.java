/*
 * Wraps the system DownloadManager and remembers the id of every download enqueued through it, so
 * those downloads can be removed later. The id set is guarded by synchronizing on the set itself.
 * enqueue adds ids, removeDownloads forgets the given ids before removing them, and
 * removeAllDownloads removes each remembered id one at a time and then clears the set.
 */
package com.lanraria.core;

import android.app.DownloadManager;
import android.database.Cursor;

import com.google.inject.Inject;

import java.util.HashSet;

public class DownloadTracker {

	DownloadManager downloadManager;
	HashSet<Long> enqueuedIds = new HashSet<Long>();

	@Inject
	public DownloadTracker(DownloadManager downloadManager) {
		this.downloadManager = downloadManager;
	}
	
	public long enqueue(DownloadManager.Request request) {
		long downloadId = downloadManager.enqueue(request);
		synchronized (enqueuedIds) {
			enqueuedIds.add(downloadId);
		}
		return downloadId;
	}
	
	public Cursor query(DownloadManager.Query query) {
		return downloadManager.query(query);
	}
	
	public int removeDownloads(long... downloadIds) {
		synchronized (enqueuedIds) {
			for (long downloadId : downloadIds) {
				enqueuedIds.remove(downloadId);
			}
		}
		return downloadManager.remove(downloadIds);
	}
	
	/**
	 * Removes all downloads enqueued through this tracker.
	 * @return The total number of removes reported by the download manager
	 */
	public int removeAllDownloads() {
		int numRemoved = 0;
		synchronized (enqueuedIds) {
			for (long downloadId : enqueuedIds) {
				numRemoved += downloadManager.remove(downloadId);
			}
			enqueuedIds.clear();
		}
		return numRemoved;
	}
}
