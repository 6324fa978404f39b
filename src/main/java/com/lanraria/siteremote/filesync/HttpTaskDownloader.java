/*
 * Downloads every file of a torrent task over HTTP on a background thread, writing under the
 * task's download directory and reporting progress through the responsibility callbacks. Start
 * spawns the thread that runs DownloadProc, and Stop signals the shared stop event. DownloadProc
 * polls that event between reads and files and waits on it between retries. DownloadProc picks the
 * files not yet present at full length and fetches them last to first, retrying each one. After
 * each file it refreshes the piece bitmap. The DownloadState and bitmap are handed out by
 * reference while the download thread keeps updating them.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.webdav.WebDavHelper;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.PasswordAuthentication;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

public class HttpTaskDownloader implements ITaskDownloader {

	/**
	 * Rejects a null task, responsibility or helper; the torrent, bitmap size and info hash are
	 * fixed here for the object's lifetime.
	 */
	public HttpTaskDownloader(
		TorrentTask task,
		String httpPrefix,
		ITaskDownloaderResponsibility responsibility,
		WebDavHelper webDavHelper)
	{
		if (task == null)
			throw new IllegalArgumentException("task");
		
		if (responsibility == null)
			throw new IllegalArgumentException("responsibility");

		if (webDavHelper == null)
			throw new IllegalArgumentException("webDavHelper");

		this.task = task;
		
		if (httpPrefix.endsWith("/"))
			this.baseUrl = httpPrefix;
		else
			this.baseUrl = httpPrefix + "/";

		this.responsibility = responsibility;
		this.webDavHelper = webDavHelper;
		
		this.torrent = this.task.GetTorrent();

		// The bitmap gets one byte per piece from 0 to the largest EndPieceIndex: with files
		// ending at pieces 3 and 7 it has 8 entries, and with no files a single entry.
		int len = 0;
		for (TorrentFile f : this.torrent.Files) {
		    if (f.EndPieceIndex > len)
		    	len = f.EndPieceIndex;
		}
		
		this.bitMap = new byte[len + 1];
		
		this.state = new DownloadState(0, false, false);
		this.infoHash64 = this.task.GetTorrentInfoHash64();
	}

	@Override
	public void Start() {
		// A second Start while the thread runs is ignored; once it has ended, a new thread and a
		// fresh unsignalled stop event are created.
		if (this.downloadThread != null && this.downloadThread.isAlive())
			return;
		
		this.stopEvent = new ManualResetEvent(false);
		this.downloadThread = new Thread(new Runnable() {
			@Override
			public void run() {
				DownloadProc();
			}
		});
		
		this.downloadThread.setName("Http Download");
		this.downloadThread.setPriority(Thread.MIN_PRIORITY);
		this.downloadThread.start();
		
		Log.info(String.format(
			"Http-Download: download thread started... %s\n%s.",
			this.task.GetTorrentInfoHash64(),
			this.task.DownloadDir)
		);		
	}

	@Override
	public void Stop() {
		if (this.downloadThread == null)
			return;

		try {
		    // Waits up to 30 seconds for DownloadProc to notice the event, then interrupts it;
		    // either way the thread reference is dropped so Start can run again.
		    this.stopEvent.set();
			if (this.downloadThread.isAlive()) {
				this.downloadThread.join(30000L);
				if (this.downloadThread.isAlive()) {
					this.downloadThread.interrupt();
				}				
			}
		} catch (InterruptedException e) {
			try
			{
				if (this.downloadThread.isAlive())
				{
					this.downloadThread.interrupt();
				}
			}
			catch (Exception ignored)
			{
			}
		} finally {
			this.downloadThread = null;
		}

		Log.info(String.format(
			"Http-Download: download thread stopped... %s\n%s.",
			this.task.GetTorrentInfoHash64(),
			this.task.DownloadDir)
		);		
	}

	@Override
	public byte[] getBitMap() {
		return this.bitMap;
	}

	@Override
	public String getInfoHash64() {
		return this.infoHash64;
	}

	@Override
	public DownloadState getState() {
		return this.state;
	}

	@Override
	public TorrentTask getTask() {
		return this.task;
	}
	
	/**
	 * Ends through OnSuccess, OnAborted or OnFailed; only the failure path marks the state failed
	 * and stores the exception message.
	 */
	private void DownloadProc() {
		byte[] buffer = new byte[4096];
		
		try {
			// BeforeDownload receives the stop event so it can wait or abort before any network
			// work.
			this.responsibility.BeforeDownload(this, this.stopEvent);
			for (TorrentFile tf : this.torrent.Files) {
				// A path with a .. segment, split on either slash, fails the whole task before
				// anything is written, e.g. sub/../x.
				if (hasParentSegment(tf.Path))
					throw new IOException("Invalid file path: " + tf.Path);
			}
			Ref<Long> downloadedBytes = new Ref<Long>();
			List<TorrentFile> filesToDownload = GetFilesToDownload(downloadedBytes);			
			// Passing the whole pending list sets 1 only for pieces that no pending file covers.
			UpdateBitMap(filesToDownload, 0, filesToDownload.size());
			new File(this.task.DownloadDir).mkdirs();
			URL u = new URL(this.baseUrl);
			int port = u.getPort() == -1
					? StringUtils.equalsIgnoreCase("https", u.getProtocol())
						? 443
						: 80
					: u.getPort();			
			setCredentials(u.getHost(), port);
			this.responsibility.OnStateChanged(this); 
			// Files are taken from the end so that files 0..i-1 are still pending after file i
			// finishes, which is what UpdateBitMap(filesToDownload, 0, i) relies on.
			for (int i = filesToDownload.size() - 1; i >= 0; i--) {
				TorrentFile tf = filesToDownload.get(i);
				String p = tf.Path;
				File f = new File(this.task.DownloadDir, p);				
				if (this.stopEvent.awaitMillis(0))
	                throw new OperationAbortedException();
				// Strips leading separators so the relative path joins baseUrl without a doubled
				// slash.
				String strPath = StringUtils.stripStart(p, File.separator);				
				String currUrl = this.baseUrl + strPath;
				URL url = new URL(currUrl);
				// Rebuilding through the multi-argument URI constructor percent-encodes characters
				// not allowed in a URI, e.g. a space in the path becomes %20.
				currUrl = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(), url.getQuery(), url.getRef()).toString();
				Exception exception;
				// Retries the same file until it succeeds (the break below) or an exception
				// escapes to the outer handler.
				do {
					HttpURLConnection conn = null;
					try {
						Ref<Boolean> resumed = new Ref<Boolean>();
						try {
							conn = (HttpURLConnection)this.webDavHelper.createDownloadConnection(
							    currUrl, 
							    f,
							    resumed
							);
							// A 404 throws a plain Exception, so it takes the ten-minute branch
							// below rather than the two-minute one.
							if (conn.getResponseCode() == 404) {
								throw new Exception("Resource '" + currUrl + "' not found.");								
							}
							// Other non-2xx codes raise IOException and are retried after two
							// minutes; a 400 also deletes the local file so the next attempt has
							// no partial file.
							if (conn.getResponseCode() / 100 != 2) {
								if (conn.getResponseCode() == 400) {
								    if (f.exists()) 
								    	f.delete();
								}
								throw new IOException("Invalid response from server: " + Integer.toString(conn.getResponseCode()));
							}
							
							InputStream responseInputStream = conn.getInputStream();
							try
							{
								if (stopEvent.awaitMillis(0))
					                throw new OperationAbortedException();
								Log.info("HttpDownloader: downloading the file (resumed=" + Boolean.toString(resumed.get() ) +"): " + f);
								new File(f.getParent()).mkdirs();
								// Append mode keeps bytes already on disk; the resumed flag only
								// reports what the helper decided and is used for logging here.
								FileOutputStream s = new FileOutputStream(f, true);
								int counter = 0;
								try
								{
									if (stopEvent.awaitMillis(0))
						                throw new OperationAbortedException();
									while (true) {
										int n = responseInputStream.read(buffer, 0, buffer.length);
										if (n <= 0) {
											break;
										}
										s.write(buffer, 0, n);
										this.state.addDownloadedBytes(n);
										counter++;
										// Progress is reported every 5000 reads, at most 5000 *
										// 4096 = 20,480,000 bytes apart.
										if (counter % 5000 == 0)
											this.responsibility.OnStateChanged(this);
										// Polled after every read so Stop takes effect in the
										// middle of a file.
										if (this.stopEvent.awaitMillis(0)) {
											throw new OperationAbortedException();
										}
									}
								}
								finally
								{
									s.close();
								}
								// Files without an MD5 skip verification; a mismatch raises
								// Md5CheckIOException, which the handler below answers by deleting
								// the file and retrying.
								if (tf.HasMD5() && !tf.CheckMD5(f, this.stopEvent))
								{
								   throw new Md5CheckIOException();	
								}
								// Marks pieces covered only by files i onward as downloaded,
								// leaving pieces of files 0..i-1 at 0.
								UpdateBitMap(filesToDownload, 0, i);
								this.responsibility.OnStateChanged(this);
								Log.info("HttpDownloader: downloaded the file: " + f);
							}
							finally
							{
								responseInputStream.close();
							}
							// Leaves the retry loop for this file; the finally below disconnects
							// on the way out.
							break;
						}
						finally
						{
						  if (conn != null)
						    conn.disconnect();
						}	
					}
					catch (OperationAbortedException | InterruptedException | UnknownHostException e) {
						// aborts and unknown hosts end the download instead of retrying
						throw e;
					}
					catch (IOException e) {
						Log.info("HttpDownloader: failed to download a file" + currUrl + ". Ex: " + e.getMessage());
						// Only an MD5 failure deletes the file here; other I/O errors keep the
						// partial file for the next attempt.
						if ((e instanceof Md5CheckIOException))
						    if (f.exists())
						       f.delete();
						// Waiting on the stop event rather than sleeping lets Stop cut the
						// two-minute pause short.
						if (this.stopEvent.awaitMillis((int)(Duration.standardMinutes(2).getMillis()))) {
			                throw new OperationAbortedException();
						}
					}
					catch (Exception e) {
						// Any other exception, including the 404 case, deletes the local file and
						// waits ten minutes, or less if Stop is called, before retrying.
						exception = e;
						Log.debug("Http-Download: exception in thread - " + exception.getMessage());
						if (f.exists())
						   f.delete(); 
						if (this.stopEvent.awaitMillis((int)(Duration.standardMinutes(10).getMillis()))) {
			                throw new OperationAbortedException();
			            }
					}
				} while (true);
			}
			this.state.setCompleted(true);
			this.responsibility.OnStateChanged(this);
			this.responsibility.OnSuccess(this);
		} 
		catch (OperationAbortedException|InterruptedException exception) {
			this.responsibility.OnAborted(this);
		} 
		catch (final Exception exception) {
			this.state.setFailed(true, exception);
			this.responsibility.OnStateChanged(this);
			this.responsibility.OnFailed(this, exception);
		}
		Log.info("Http-Download thread completed");
	}

	/**
	 * A file counts as done when StringUtils.startsWith holds for its name and "." or when its local length
	 * matches; an existing shorter file is still downloaded again.
	 */
	private List<TorrentFile> GetFilesToDownload(Ref<Long> downloadedBytes) {
		downloadedBytes.set(0L);
		List<TorrentFile> result = new ArrayList<TorrentFile>();
		for (TorrentFile file : this.torrent.Files) {
			String filePath = file.Path;
			String fileName = new File(filePath).getName();
			// Dot-files are never fetched, yet their length still counts toward downloadedBytes.
			if (StringUtils.startsWith(fileName, ".")) {
				downloadedBytes.set(downloadedBytes.get() + file.Length);
				continue;
			}
			String targetFilePath = new File(this.task.DownloadDir, filePath).getAbsolutePath();			
			File targetFile = new File(targetFilePath);
			// An existing file adds its full torrent length to downloadedBytes even when it is
			// incomplete and gets downloaded again.
			if (targetFile.exists()) {
				downloadedBytes.set(downloadedBytes.get() + file.Length);
				if (targetFile.length() == file.Length)
					continue;
			}
			result.add(file);
		}
		return result;
	}

	// marks each piece with 1 unless one of the given files still covers it
	private void UpdateBitMap(List<TorrentFile> files, int start, int len) {
		// With len 0, end is start - 1, the sublist is empty and every piece is set to 1.
		int end = start + len - 1;
		List<TorrentFile> subList = new ArrayList<TorrentFile>(len);
		for (int i = start; i < end + 1; i++)
			subList.add(files.get(i));
		// A piece inside a pending file's inclusive StartPieceIndex..EndPieceIndex range stays 0;
		// a pending file on pieces 2..4 zeroes bytes 2, 3 and 4.
		for (int i = 0; i < this.bitMap.length; i++) {
			boolean isDownloaded = true;
			for (TorrentFile file : subList) {
				if (i < file.StartPieceIndex || i > file.EndPieceIndex)
					continue;
				isDownloaded = false;
				break;
			}
			this.bitMap[i] = (byte) (isDownloaded ? 1 : 0);
		}
	}
	
	private static boolean hasParentSegment(String path) {
		if (path == null)
			return false;
		// Splits on both / and \ so either separator style is checked; a null path returns false.
		for (String segment : path.split("[/\\\\]")) {
			if (segment.equals(".."))
				return true;
		}
		return false;
	}

	private void setCredentials(final String host, final int port) {

		Ref<String> user = new Ref<String>();
		Ref<String> password = new Ref<String>();
		// The responsibility fills user and password through the Ref holders.
		this.responsibility.GetCredential(user, password);
		
		final PasswordAuthentication passwordAuthentication =
		    new PasswordAuthentication(user.get(), password.get().toCharArray()); 
		
		// Authenticator.setDefault replaces the JVM-wide default; credentials go only to Basic
		// challenges from baseUrl's exact host and port, and every other request gets null.
		Authenticator.setDefault(new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				String scheme = this.getRequestingScheme();
				if (scheme != null && scheme.equalsIgnoreCase("Basic")) {
					String h = this.getRequestingHost();
					if (h != null && h.equals(host) && this.getRequestingPort() == port)
						return passwordAuthentication;
				}
				return null;
			}
		});
	}

	private static Logger Log = Logger.getLogger("SiteRemote Client:FileSync");
	
	private final String baseUrl;

	/**
	 * One byte per piece: 1 when no pending file covers it, 0 otherwise; written by the download
	 * thread and returned by reference from getBitMap.
	 */
	private final byte[] bitMap;

	private Thread downloadThread;

	private final String infoHash64;

	/**
	 * Shared with callers through getState and mutated by the download thread.
	 */
	private final DownloadState state;

	private final TorrentTask task;

	private final ITaskDownloaderResponsibility responsibility;

	private final Torrent torrent;
	
	private final WebDavHelper webDavHelper;

	/**
	 * Replaced on each Start; Stop signals it and DownloadProc polls or waits on it.
	 */
	private ManualResetEvent stopEvent;

}
