/*
 * Starts and tracks file downloads through the injected DownloadTracker and reports how they
 * finish to RPC callbacks. download builds and enqueues a request and records its id against the
 * caller's callback in downloadIdToCallback. The receiver registered in the constructor looks up
 * that id when a completion broadcast arrives and sends the callback once the download has failed
 * or succeeded. dispose must be called to unregister that receiver. The status, progress and
 * prefix-removal methods query the tracker directly and do not use the map.
 */
package com.lanraria.objectmodel.network;

import android.app.DownloadManager;
import android.app.DownloadManager.Query;
import android.app.DownloadManager.Request;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.webkit.CookieManager;
import android.webkit.MimeTypeMap;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastController;
import com.lanraria.core.DownloadTracker;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.ui.view.web.KioskWebView;
import com.lanraria.util.Log;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;

@RPCInterface("network.fileDownload")
public class FileDownload implements Disposable {
	
	/**
	 * Holds only downloads started through download; an entry is removed once a failed or
	 * successful status has been reported, so each callback fires at most once.
	 */
	HashMap<Long, Integer> downloadIdToCallback = new HashMap<Long, Integer>();

	ExecutorService executorService;
	ObjectModel objectModel;
	BroadcastController broadcast;
	DownloadTracker downloadManager;
	
	@Inject
	public FileDownload(
		ObjectModel objectModel,
		ExecutorService executorService,
		BroadcastController broadcast,
		DownloadTracker downloadTracker
		)
	{
		this.executorService = executorService;
		this.objectModel = objectModel;
		this.broadcast = broadcast;
		this.downloadManager = downloadTracker;

		// Registered once for the object's lifetime and released in dispose.
		this.broadcast.registerReceiver(downloadCompletedReceiver, new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
	}
	
	private boolean isAlreadyDownloading(final String url) {
		int status = getDownloadStatus(url);
		return !(status == 0 || status == DownloadManager.STATUS_FAILED || status == DownloadManager.STATUS_SUCCESSFUL);
	}
	
	public int cancel(long id) {
		// Returns whatever count removeDownloads reports for this id.
		return downloadManager.removeDownloads(id);
	}

	private final BroadcastReceiver downloadCompletedReceiver = new BroadcastReceiver() {
		  @Override
		  public void onReceive(Context context, Intent intent) {
			    Long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0);
		    	// Completion broadcasts also arrive for downloads this object did not start, and
		    	// those are ignored.
		    	if (!downloadIdToCallback.containsKey(id))
		    		return;
		    	int callback = downloadIdToCallback.get(id);

		      DownloadManager.Query query = new DownloadManager.Query();
		      query.setFilterById(id);
		      Cursor cursor = downloadManager.query(query);
		      if (cursor.moveToFirst()) {
			        int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
			        // Despite its name this holds the local file URI; destination is the absolute
			        // path derived from it, or stays null when no local file is known.
			        String url = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
			        String destination = null;
					if (url != null) {
						File file = new File(Uri.parse(url).getPath());
						destination = file.getAbsolutePath();
					}
			        String mimeType = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_MEDIA_TYPE));
			        if (status == DownloadManager.STATUS_FAILED) {
			          // failed
			          int reason = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

			          downloadIdToCallback.remove(id);
			          // Arguments after the null are local URI, path, MIME type, status, and the
			          // tracker's failure reason code.
			          objectModel.sendCallback(callback, null, url, destination, mimeType, status, reason);
			        } else if (status == DownloadManager.STATUS_SUCCESSFUL) {
			          // success
					  downloadIdToCallback.remove(id);
			          // Success sends an empty string in the reason slot. Any other status leaves
			          // the entry in place so a later broadcast can still report it.
			          objectModel.sendCallback(callback, null, url, destination, mimeType, status, "");
			        }
			      }
		  }
	};
	
	@Override
	public void dispose() {
		broadcast.unregisterReceiver(downloadCompletedReceiver);
	}
	
	public long download(
		final String url,
		String destination,
		final String cookies,
		final Integer callback
		)
	{
		Uri uri;
		try {
			uri = KioskWebView.parseWebAddress(url);
		} catch (Exception e) {
			Log.getInstance().error(Log.AppNames.lanraRiaAndroid, 1000, "Exception trying to parse url:" + url);
			// A negative id tells the caller that nothing was enqueued and no callback will
			// follow.
			return -1;
		}

		Request request = new Request(uri);
		if ((destination == null) || destination.isEmpty()) {
			String filename = uri.getLastPathSegment() != null ? uri.getLastPathSegment() : "download";
			File downloadsPath = new File(Environment.getExternalStoragePublicDirectory("LanraRia"), "downloads");
			if(!downloadsPath.exists())
				downloadsPath.mkdirs();
			request.setDestinationInExternalPublicDir("LanraRia", new File("downloads", filename).getPath());
		} else {
			File file = new File(destination);
			String filename = file.getName();
			int dot = filename.lastIndexOf('.');
			// The MIME type is set only when a non-empty extension exists: archive.tar.gz gives
			// gz, while "file." or "README" set nothing.
			if (dot >= 0 && (dot + 1) < filename.length()) {
				String ext = filename.substring(dot + 1);
				String mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext);
				if (mime != null)
					request.setMimeType(mime);
			}
			request.setDestinationUri(Uri.fromFile(file));
		}
		if (cookies == null || cookies.length() == 0) {
			CookieManager cookieManager = CookieManager.getInstance();
			String currentCookies = cookieManager.getCookie(url);
			// Without explicit cookies, the WebView's cookies for this URL are sent, so downloads
			// can reuse the browser session.
			request.addRequestHeader("Cookie", currentCookies);
		} else {
			request.addRequestHeader("Cookie", cookies);
		}

		request.setNotificationVisibility(Request.VISIBILITY_HIDDEN);

		android.util.Log.d("FileDownload", "enqueue in download manager: " + destination);
		Long downloadId = downloadManager.enqueue(request);
		// The mapping is stored only after enqueue returns the id the completion broadcast will
		// carry.
		downloadIdToCallback.put(downloadId, callback);
		return downloadId;
	}
	
	/**
	 * Scans every known download and returns the status of the first one whose source URI equals
	 * url exactly, or 0 when none matches.
	 */
	public int getDownloadStatus(final String url) {
		Query query = new Query();
		Cursor cursor = downloadManager.query(query);
		try {
		if (cursor.moveToFirst()) {
			do {
				String downloadUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));

				int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));

				if (downloadUrl.equals(url)) {
					return status;
				}
			} while (cursor.moveToNext());
		}
		return 0;
		} finally {
			cursor.close();
		}
	}
	
	public long getProgress(long downloadId) {
	      DownloadManager.Query query = new DownloadManager.Query();
	      query.setFilterById(downloadId);
	      Cursor cursor = downloadManager.query(query);
	      try {
	      if (cursor.moveToFirst()) {
	        long bytesSoFar = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
	        long totalSize = cursor.getLong(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
	        if (totalSize <= 0)
	          return 0;
	        // Progress is a whole percentage, rounded down: 512 of 2048 bytes gives 25. An unknown
	        // total (≤ 0) or a missing row gives 0.
	        return 100 * bytesSoFar / totalSize;
	      } else {
	    	  return 0;
	      }
	      } finally {
	        cursor.close();
	      }
	}
	
	public void removeDownloadByUrlPrefix(final String urlPrefix, final int callback) {
		// Runs on the executor because it walks the whole download list.
		executorService.submit(new Runnable() {
					@Override
					public void run() {
						Query query = new Query();
						Cursor cursor = downloadManager.query(query);
						
						if (cursor.moveToFirst()) {
							do {
								int id = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_ID));
								
								String downloadUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
								
								String localUrl = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
								
								// The match is a plain string prefix, so an empty prefix matches
								// every download.
								if (downloadUrl.startsWith(urlPrefix)) {

									android.util.Log.d("FileDownload", "removing download of: " + downloadUrl + ", local uri: " + localUrl);
									cancel(id);
								}
							} while (cursor.moveToNext());
						}
						// Sent once the scan ends, whether or not anything matched, with no result
						// values.
						objectModel.sendCallback(callback, null);
					}
				});	
	}
}
