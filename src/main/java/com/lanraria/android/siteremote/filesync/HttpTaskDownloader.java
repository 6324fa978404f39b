/*
 * Downloads a torrent task's files over HTTP(S) from a base URL on one low-priority background
 * thread. It resumes partial files with Range requests and retries each file until it succeeds or
 * the stop event is set. Start creates the thread and a fresh stop event, and Stop signals that
 * event and joins the thread. DownloadProc does the work: it runs the responsibility's setup and
 * gets credentials, then finds which files are still missing. It fetches them from the end of the
 * list backwards and keeps the per-piece bitMap and the shared DownloadState current. Each run
 * ends with one of OnSuccess, OnAborted or OnFailed.
 */
package com.lanraria.android.siteremote.filesync;

import android.util.Log;

import com.lanraria.android.siteremote.ManualResetEvent;
import com.lanraria.android.siteremote.SslUtilities;
import com.lanraria.android.siteremote.blackboard.Ref;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.SSLPeerUnverifiedException;

import org.apache.a.a.e;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.joda.time.Duration;

public class HttpTaskDownloader implements ITaskDownloader {
	private static final String FACILITY = "FileSync";
    /**
     * One byte per torrent piece. A piece is 1 when no still-pending file touches it and 0
     * otherwise. getBitMap returns this same array, so callers see later updates in place.
     */
    private final byte[] bitMap;
    private final String baseUrl;
    private final ITaskDownloaderResponsibility responsibility;
    /**
     * Shared with the responsibility through getState. Its byte count keeps growing across all
     * files and retries of this downloader.
     */
    private final DownloadState state;
    private final String infoHash64;
    private final Torrent torrent;
    private final TorrentTask task;
    /**
     * Replaced on each Start. The thread polls it with WaitOne(0) between steps and also waits on
     * it with a timeout as the retry delay.
     */
    private ManualResetEvent stopEvent;
    private Thread downloadThread;
    public HttpTaskDownloader(TorrentTask task, String baseUrl, ITaskDownloaderResponsibility responsibility) {
        if (task == null)  throw new IllegalArgumentException("task");
        if (responsibility == null) throw new IllegalArgumentException("responsibility");

        this.task = task;
        
        // Guarantees exactly one trailing separator, because each file URL is built by plainly
        // joining baseUrl and the file path.
        if(baseUrl.endsWith(File.separator)) {
        	this.baseUrl = baseUrl;
        } else {
        	this.baseUrl = baseUrl + File.separator;
        }
        
        this.responsibility = responsibility;
        torrent = task.GetTorrent();

        // construct the bitmap
        int pieceCount = 0;
        // The bitmap length is the highest EndPieceIndex plus one. For example, files ending at
        // pieces 3 and 7 give 8 entries, and with no files there is still 1 entry.
        for (TorrentFile torrentFile : torrent.Files) {
            if (torrentFile.EndPieceIndex > pieceCount) {
                pieceCount = torrentFile.EndPieceIndex;
            }
        }
        pieceCount++;
        bitMap = new byte[pieceCount];

        state = new DownloadState(0, false, false);
        infoHash64 = this.task.GetTorrentInfoHash64();
    }	
	
    @Override
    public byte[] getBitMap() {
        return bitMap;
    }

    @Override
    public String getInfoHash64() {
        return infoHash64;
    }

    @Override
    public DownloadState getState() {
        return state;
    }

    @Override
    public TorrentTask getTask() {
        return task;
    }

    @Override
    public void Start() {
        // Only one download thread runs at a time, so calling Start while it is alive does
        // nothing. A thread that has finished is replaced.
        if (downloadThread == null || !downloadThread.isAlive()) {
            // A new event for each run, so the signal left by an earlier Stop is not reused.
            stopEvent = new ManualResetEvent(false);
            downloadThread = new Thread(new Runnable() {
                public void run() {
                    DownloadProc();
                }
            });

            downloadThread.setName("Http Download");
            downloadThread.setPriority(Thread.MIN_PRIORITY);
            downloadThread.start();
            
            Log.i(FACILITY, String.format("Http-Download: download thread started... %s\n%s.",task.GetTorrentInfoHash64(), task.DownloadDir));
        }
    }
	
    @Override
    public void Stop() {
        if (downloadThread != null) {
            try {
                // Signal first so the thread leaves at its next WaitOne check. Then wait up to 30
                // seconds, and interrupt the thread only if it is still alive.
                stopEvent.set();
                if (downloadThread.isAlive()) {
                    downloadThread.join(30000);
                    if (downloadThread.isAlive()) {
                        downloadThread.interrupt();
                    }
                }
            } catch (InterruptedException _e) {
                // If the join itself is interrupted, the download thread is still interrupted
                // before giving up.
                try {
                    if (downloadThread.isAlive()) {
                    	downloadThread.interrupt();
                    }
                } catch(Exception ignor){};
                
                _e.printStackTrace();
            } finally {
                // Cleared in every case, so the next Start always builds a new thread.
                downloadThread = null;
            }
            
            Log.i(FACILITY, String.format("Http-Download: download thread stopped... %s\n%s.",task.GetTorrentInfoHash64(), task.DownloadDir));
        }
    }	
    
    /***
     * Get not downloaded(or not completed) files and compute total size of all files.
     * @param totalBytes  reset to 0, then receives the size of the skipped and already existing files
     */
    private List<TorrentFile> GetFilesToDownload(Ref<Long> totalBytes) {
    	totalBytes.set(0L);
        List<TorrentFile> torrentFiles = new ArrayList<TorrentFile>();
        for (TorrentFile torrentFile : torrent.Files) {
            String torrentPath = torrentFile.Path;

            // Any path with a '..' segment throws. The IllegalArgumentException ends the whole run
            // as a failure in DownloadProc instead of writing outside DownloadDir.
            if (!isWithinDownloadDir(torrentPath)) {
                throw new IllegalArgumentException("Invalid file path in torrent: " + torrentPath);
            }

            // entries whose name matches "." are only counted, not downloaded
            if (e.d(new File(torrentPath).getName(), ".")) {
                totalBytes.set(totalBytes.get() + torrentFile.Length);
                continue;
            }

            String absolutePath = new File(task.DownloadDir, torrentPath).getAbsolutePath();

            File localFile = new File(absolutePath);
            // An existing file adds its full Length to totalBytes even when it is only partial.
            // Any size mismatch still queues the file, and it is later requested from its current
            // length.
            if (localFile.exists()) {

            	totalBytes.set(totalBytes.get() + torrentFile.Length);
                // The local file exists, check the file size
                if (localFile.length() == torrentFile.Length) {
                    continue;
                }
            }

            torrentFiles.add(torrentFile);
        }
        
        return torrentFiles;
    }	

    /**
     * Splits on both / and \ so either separator style is checked, and a null path counts as
     * outside. For example, "a/../b" gives false while "a/b..c" gives true.
     */
    private static boolean isWithinDownloadDir(String torrentPath) {
        if (torrentPath == null) {
            return false;
        }
        for (String part : torrentPath.split("[/\\\\]")) {
            if (part.equals("..")) {
                return false;
            }
        }
        return true;
    }

	
	final void DownloadProc() {
    	
		// One 4 KB buffer, reused for every file and every retry of this run.
		byte[] readingBuffer = new byte[4096];

        try {
            // Allows a single immediate retry after an SSLPeerUnverifiedException. Every later
            // IOException waits two minutes instead.
            boolean retrySSL = false;
            responsibility.BeforeDownload(this, stopEvent);

            List<TorrentFile> torrentFiles = GetFilesToDownload(new Ref<Long>());
            // Before any transfer starts, marks every piece not covered by a pending file as
            // downloaded.
            UpdateBitMap(torrentFiles, 0, torrentFiles.size());

        	DefaultHttpClient handler = new DefaultHttpClient();

            URL baseUrlx = new URL(baseUrl);
            // Uses the URL's explicit port if it has one. Otherwise it picks 443 or 80 from the
            // result of e.b on "https" and the protocol. The same port scopes the credentials and
            // every later client rebuild.
            int port = (baseUrlx.getPort() == -1 ? (e.b((CharSequence) "https", (CharSequence) baseUrlx.getProtocol()) ? 443 : 80) : baseUrlx.getPort());

            setCredentials(handler, baseUrlx.getHost(), port);            
            
            responsibility.OnStateChanged(this);

            // Works from the last list entry back to the first. restFileCount drops only after a
            // file completes, so a failing file is retried until it succeeds or the run is
            // aborted.
            for (int restFileCount = torrentFiles.size() - 1; restFileCount >= 0; ) {
                TorrentFile pendingFile = torrentFiles.get(restFileCount);
                String torrentUrl = pendingFile.Path;
                File localFile = new File(task.DownloadDir, torrentUrl);
                
                boolean completed = false;

                if (stopEvent.WaitOne(0)) {
                	throw new OperationAbortedException();
                }
                
                String baseUrlx2 = e.a(torrentUrl, File.separator);
                String fileUrl = "";
                
            	
                URL url = new URL(baseUrl + baseUrlx2);
            	// The multi-argument URI constructor quotes characters the raw URL string would
            	// leave unquoted, such as spaces in the path.
            	URI uri = new URI(
            	        url.getProtocol(), 
						url.getUserInfo(), 
						url.getHost(), 
						url.getPort(),
            	        url.getPath(), 
            	        url.getQuery(), 
            	        url.getRef());
            	fileUrl = uri.toString();
            	
                while (!completed) {
                    try {
                        boolean rangeRequest = false;
                        HttpGet request = new HttpGet(fileUrl);
                        request.setHeader("User-Agent", "file-sync");

                        // A non-empty local file means an earlier attempt left data, so only the
                        // bytes after its current length are requested. For example, a 1500-byte
                        // file sends "bytes=1500-".
                        if (localFile.exists() && localFile.length() != 0) {
                            rangeRequest = true;
                        }

                        if (rangeRequest) {
                            request.setHeader("Range", "bytes=" + Long.toString(localFile.length()) + "-");
                        }

                        HttpResponse response = handler.execute(request);
                        StatusLine status = response.getStatusLine();

                        int statuscode = status.getStatusCode();

                        // Any 2xx status, including a 206 range reply, counts as success.
                        if (statuscode / 100 == 2) {
                            InputStream uploadStream;
                            uploadStream = response.getEntity().getContent();

                            try {
                                if (stopEvent.WaitOne(0)) {
                                	throw new OperationAbortedException();
                                }
                                
                                Log.i(FACILITY, "HttpDownloader: downloading the file (resumed=" + Boolean.toString(rangeRequest) + "): " + localFile);

                                File parentDir = new File(localFile.getParent());
                                // Creates any missing parent directories for nested torrent paths.
                                parentDir.mkdirs();
                                
                                // Opened in append mode so resumed data follows the bytes already
                                // on disk.
                                FileOutputStream outStream = new FileOutputStream(localFile, true);
                                try {
                                    if (stopEvent.WaitOne(0)) {
                                    	throw new OperationAbortedException();
                                    }
                                    
                                    int totalReadBytes = 0;
                                    while (true)  {
                                        int readBytes = uploadStream.read(readingBuffer, 0, readingBuffer.length);
                                        if (readBytes <= 0) {
                                            break;
                                        }

                                        outStream.write(readingBuffer, 0, readBytes);
                                        state.addDownloadedBytes(readBytes);
                                        // Counts read calls, not bytes, so OnStateChanged fires
                                        // once every 5000 buffer reads. That is at most about 20
                                        // MB at 4096 bytes per read.
                                        totalReadBytes++;

                                        if (totalReadBytes % 5000 == 0) {
                                            responsibility.OnStateChanged(this);
                                        }

                                        if (stopEvent.WaitOne(0)) {
                                        	throw new OperationAbortedException();
                                        }
                                    }
                                } finally {
                                    outStream.close();
                                }

                                // Only files that carry an MD5 are verified. A mismatch becomes an
                                // Md5CheckIOException, which deletes the file so that, after the
                                // two-minute wait, it is fetched again from the start.
                                if (pendingFile.HasMD5() && !pendingFile.CheckMD5(localFile, stopEvent)) {
                                    throw new Md5CheckIOException();
                                }

                                // Files 0 to restFileCount-1 are still pending. This marks the
                                // just-finished file's pieces as done, except any piece it shares
                                // with a pending file.
                                UpdateBitMap(torrentFiles, 0, restFileCount);
                                
                                responsibility.OnStateChanged(this);
                                
                                Log.i(FACILITY, "HttpDownloader: downloaded the file: " + localFile);
                            } finally {
                                uploadStream.close();
                            }

                            --restFileCount;
                            completed = true;
                        } else {
                        	// A 400 deletes the local file, so the retry starts without a Range
                        	// header. Every non-2xx status then goes through the IOException retry
                        	// path.
                        	if(statuscode == 400) {
                        		if(localFile.exists()) {
                        			localFile.delete();
                        		}
                        	}
                        	
                            throw new IOException("Invalid response from server: " + status.toString());
                        }
                    }
                    catch (OperationAbortedException e) {
        				throw e;
					} catch (InterruptedException e) {
        				throw e;
					} catch (IOException ex) {

                        Log.i(FACILITY, "HttpDownloader: failed to download a file" + fileUrl + ". Ex: " + ex.getMessage());
                        
                        // The first SSLPeerUnverifiedException retries at once. Otherwise the
                        // thread waits two minutes and ends the run if the stop event is set
                        // during that wait.
                        if (retrySSL == false && ex instanceof SSLPeerUnverifiedException) {
                            retrySSL = true;
                        } else {
                            if (ex instanceof Md5CheckIOException && localFile.exists()) {
                                localFile.delete();
                            }
                            if (stopEvent.WaitOne((int)Duration.standardMinutes(2).getMillis())) {
                            	throw new OperationAbortedException();
                            }
                        }

                        // Every IOException rebuilds the client through SslUtilities with the same
                        // port and freshly fetched credentials before the next attempt.
                        handler = SslUtilities.getNewHttpsClient(port);
                        setCredentials(handler, baseUrlx.getHost(), port);
                    } catch (Exception ex) {
                    	Log.d(FACILITY, "Http-Download: exception in thread - "+ ex.getMessage());
                        if (localFile.exists()) {
                            localFile.delete();
                        }
                        if (stopEvent.WaitOne((int)Duration.standardMinutes(10).getMillis())) {
                        	throw new OperationAbortedException();
                        }
                    }
                }
            }

            // Reached only after every pending file has completed.
            state.setCompleted(true);
            responsibility.OnStateChanged(this);
            responsibility.OnSuccess(this);
        } 
        catch (OperationAbortedException e) {
			responsibility.OnAborted(this);
		} catch (InterruptedException e) {
			responsibility.OnAborted(this);
		} catch (Exception ex) {
            // Failures outside the per-file retry loop set the failed flag and report OnFailed.
            // Examples are a BeforeDownload error, a '..' path or a malformed base URL.
            state.setFailed(true);
            responsibility.OnStateChanged(this);
            responsibility.OnFailed(this, ex);
        }
        
        Log.i(FACILITY, "Http-Download thread completed");
    }

	/**
	 * Asks the responsibility for the user name and password on every call and scopes them to the
	 * given host and port only.
	 */
	private void setCredentials(DefaultHttpClient handler, String string,
			int port) {
		String userName;
		String password;
		
        Ref<String> userNameRef = new Ref<String>();
        Ref<String> passwordRef = new Ref<String>(); 
        
        responsibility.GetCredential(userNameRef, passwordRef);
        
        userName = userNameRef.get();
        password = passwordRef.get();
        
        handler.getCredentialsProvider().setCredentials(
		        new AuthScope(string, port),
		        new UsernamePasswordCredentials(userName, password));
	}

    /**
     * Rebuilds the whole bitmap from the files at positions startIndex to startIndex+count-1. A
     * piece gets 0 if any of those files spans it, else 1. For example, with 8 pieces and one
     * listed file covering pieces 2 to 4, the result is 1,1,0,0,0,1,1,1. A count of 0 marks every
     * piece 1.
     */
    private void UpdateBitMap(List<TorrentFile> torrentFiles, int startIndex, int count) {
    	int _startIndex = startIndex;
    	int _endIndex = startIndex+count-1;

        List<TorrentFile> existingTorrentFiles = new ArrayList<TorrentFile>(count);
        for (; _startIndex < _endIndex+1; _startIndex++) {
            existingTorrentFiles.add(torrentFiles.get(_startIndex));
        }

        for (int i = 0; i < bitMap.length; i++) {
        	int downloaded = 1;
            for (TorrentFile torrentFile : existingTorrentFiles)
            {
                if (torrentFile.StartPieceIndex <= i && i <= torrentFile.EndPieceIndex)
                {
                	downloaded = 0;
                    break;
                }
            }
            
            bitMap[i] = (byte) (downloaded);
        }
    }	
}
