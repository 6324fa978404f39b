/*
 * Runs file-sync downloads over HTTP one at a time. Tasks are kept by torrent info hash, and a
 * single HttpTaskDownloader serves as the active worker. Most public calls and all downloader
 * callbacks pass their work to the task loop. Add, Start, Stop, Remove and Get wait for that work
 * to finish, while the On... callbacks only queue it. Before each download, BeforeDownload deletes
 * local files that are unlisted or fail their MD5 check. Reported state goes to the torrent client
 * state manager and to listeners, and when a worker ends, RestartWorker looks for the next
 * running, unfinished task.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.webdav.WebDavHelper;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.joda.time.Duration;

/**
 * Serves both the caller-facing downloader API and the callback side, since it passes itself to
 * every HttpTaskDownloader it creates.
 */
public class SyncDownloader implements IDownloader, ITaskDownloaderResponsibility
{
	/**
	 * One record per entry in tasks: the task copy made by Add, the sub URL appended to the base
	 * download URL, and the last state reported for the task.
	 */
	private class SyncTaskInfo
	{
		public String SubUrl;
		public TorrentTask Task;
		public DownloadState State;
		public SyncTaskInfo(TorrentTask task, String subUrl, DownloadState state)
		{
			SubUrl = subUrl;
			Task = task;
			State = state;
		}
	}
	
	private static Logger Log = Logger.getLogger("SiteRemote Client:FileSync");
	/**
	 * Keyed by torrent info hash 64; Add rejects a second entry with the same hash or the same
	 * download directory.
	 */
	private Map<String, SyncTaskInfo> tasks = new HashMap<String, SyncTaskInfo>();
	/**
	 * The single active worker, or null; UpdateWorker starts a new one only while this is null.
	 */
	private HttpTaskDownloader currentTaskDownloader;
	private boolean disposed = false;
	private List<StateChangedListener> stateChangedListeners = new ArrayList<StateChangedListener>(3);
	private String baseDownloadUrl;
	private String savePath;
	private TorrentClientStateManager torrentClientStateManager;
	private TaskLoop taskLoop;
	private WebDavHelper webDavHelper;

	/**
	 * savePath is not checked here; it is only used to resolve relative download directories in
	 * Add.
	 */
	public SyncDownloader(String savePath, String baseDownloadUrl, TorrentClientStateManager torrentClientStateManager, WebDavHelper webDavHelper, TaskLoop taskLoop)
	{
		if (torrentClientStateManager == null) throw new IllegalArgumentException("stateBlackboard");        
		if (taskLoop == null) throw new IllegalArgumentException("taskLoop");
		if (webDavHelper == null) throw new IllegalArgumentException("webDavHelper");
		if (StringUtils.isEmpty(baseDownloadUrl)) throw new IllegalArgumentException("baseDownloadUrl");
        this.baseDownloadUrl = baseDownloadUrl;
        this.savePath = savePath;
        this.torrentClientStateManager = torrentClientStateManager;
        this.taskLoop = taskLoop;
        this.webDavHelper = webDavHelper;
	}

	/**
	 * Deletes unwanted files under basePath/dirToCleanRelativePath, then handles subdirectories
	 * when isRecursive. A listed file is deleted only if it is at least its expected length and
	 * fails MD5, so a 50-byte file listed with Length 100 is kept. An unlisted file is deleted
	 * only when overwrite is true. An unlisted subdirectory is deleted whole when overwrite is
	 * true, and one holding any listed file is cleaned by a recursive call with its relative path.
	 */
	private static void CleanDirectory(String basePath, String dirToCleanRelativePath, boolean isRecursive, TorrentFile[] torrentFiles, boolean overwrite, final ManualResetEvent abortEvent) throws Exception
	{
		File dirToDelete = new File(basePath, dirToCleanRelativePath);
		File parentDir = dirToDelete.getParentFile();
        // Refuses to clean a filesystem root; recursive calls pass a subdirectory of an existing
        // directory, so they do not reach this.
        if (parentDir == null) throw new IllegalArgumentException("CleanDirectory does not work on root directories.");
        for (File pathToDelete : dirToDelete.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isFile();
			}}))
        {
            // A zero wait polls the abort event without blocking; a set event or an interrupt ends
            // cleaning with OperationAbortedException.
            try
            {
                if (abortEvent.awaitMillis(0L)) throw new OperationAbortedException();
            }
            catch (InterruptedException e2) {throw new OperationAbortedException();}
            // Builds the path relative to the clean root so it can be matched against
            // TorrentFile.Path, e.g. file b.txt in relative dir docs gives docs/b.txt with the
            // platform separator; the match ignores case.
            File pathToKeep = dirToCleanRelativePath.isEmpty() ? new File(pathToDelete.getName()) : new File(dirToCleanRelativePath, pathToDelete.getName());
            TorrentFile metaData = null;
            for (TorrentFile file : torrentFiles)
            {
                if (StringUtils.equalsIgnoreCase(file.Path, pathToKeep.getPath()))
                {
                    metaData = file;
                    break;
                }
            }
            if ((metaData == null && overwrite) || (metaData != null && pathToDelete.length() >= metaData.Length && !metaData.CheckMD5(pathToDelete, abortEvent)))
            {
				// A failed delete ends the whole clean with an IOException instead of skipping the
				// file.
				if(!pathToDelete.delete())
				{
                     throw new IOException("Could not delete the file " + pathToDelete.getPath());
				}
            }
        }

        // Without recursion, subdirectories are left as they are.
        if (!isRecursive) return;

        for (File directoryToDelete : dirToDelete.listFiles(new FileFilter() {
			@Override
			public boolean accept(File pathname) {
				return pathname.isDirectory();
			}}))
        {
            try
            {
                if (abortEvent.awaitMillis(0L)) throw new OperationAbortedException();
            }
            catch (InterruptedException e1) {throw new OperationAbortedException();}
            File directoryToKeep = dirToCleanRelativePath.isEmpty() ? new File(directoryToDelete.getName()) : new File(dirToCleanRelativePath, directoryToDelete.getName());
            // The trailing separator keeps a directory named doc from matching a listed file under
            // docs, since docs/b.txt does not start with doc/.
            String neededDirectoryPrefix = directoryToKeep.getPath() + File.separatorChar;
          
            boolean required = false;
            for (TorrentFile file : torrentFiles)
            {
                if (StringUtils.startsWithIgnoreCase(file.Path, neededDirectoryPrefix))
                {
                    required = true;
                    break;
                }
            }

            // With overwrite false, unlisted directories are kept.
            if (!required)
            {
                if (overwrite)
                io.files.FileUtils.deleteDirectory(directoryToDelete, true, true);
            }
            else
                CleanDirectory(basePath, directoryToKeep.getPath(), true, torrentFiles, overwrite, abortEvent);
        }
	}
	
	 /// <summary>
    /// Remove files and directories that should not exist, because they are not part of the torrent task.
    /// </summary>
    /// <param name="pathToClean">The path to clean.</param>
    /// <param name="overwrite">Indicator if we should clean directories that are not part of the download.</param>
    /// <param name="torrent">The torrent to download.</param>
    /// <exception cref="IllegalArgumentException">
    /// pathToClean is null or empty.
    /// or
    /// pathToClean does not specify an existing directory.
    /// or
    /// pathToClean specifies a root directory. For security reasons CleanForSync does not work with root directories.
    /// or
    /// torrent is null.
    /// </exception>
	private static void CleanForSync(String pathToClean, boolean isRecursive, Torrent torrent, boolean overwrite, ManualResetEvent abortEvent) throws Exception
	{
        if (StringUtils.isBlank(pathToClean)) throw new IllegalArgumentException("pathToClean is null or empty.");
        File dirToClean = new File(pathToClean);
        if (!dirToClean.exists()) throw new IllegalArgumentException("pathToClean does not specify an existing directory.");
        File parentDir = dirToClean.getParentFile();
        if (parentDir == null) throw new IllegalArgumentException("pathToClean specifies a root directory. For security reasons CleanForSync does not work with root directories.");
        if (torrent == null) throw new IllegalArgumentException("torrent");
        // Starts at the directory itself with an empty relative path, so paths built below match
        // torrent file paths unchanged.
        CleanDirectory(dirToClean.getPath(), "", isRecursive, torrent.Files, overwrite, abortEvent);
	}	
	
	
    /// <summary>
    /// Get a torrent task by info hash. An exception is thrown, if the torrent task is not found.
    /// </summary>
    /// <param name="infoHash64">The hash code of the info dictionary of the torrent task.</param>
    /// <exception cref="TorrentNotFoundException">No TorrentTask with the given infoHash64.</exception>
    private SyncTaskInfo GetFull(final String infoHash64) throws TorrentNotFoundException
    {
        if (StringUtils.isBlank(infoHash64)) throw new IllegalArgumentException("infoHash64 is null or empty");
        SyncTaskInfo result = null;
        try
		{
			// Ref carries the lookup out of the queued action; reading it right after QueueWait
			// relies on the action having run by then.
			Ref<SyncTaskInfo> taskReference = new Ref<SyncTaskInfo>();
			taskLoop.QueueWait(new RunAction() {
				@Override
				public void run() throws Exception {
					taskReference.set(tasks.get(infoHash64));
				}});
			result = taskReference.get();
		}catch(Exception ex){}

        // Exceptions from the queued lookup are ignored, so a failed lookup and an unknown hash
        // both end in TorrentNotFoundException.
        if (result == null) throw new TorrentNotFoundException(infoHash64);

        return result;
    }
    
    
    /// <summary>
    /// Get the first download task found for an equal download directory.
    /// </summary>
    /// <param name="desiredDownloadPath">The desired download path.</param>
    /// <returns>A SyncTaskInfo found.</returns>
    /// <exception cref="IllegalArgumentException">desiredDownloadPath is null or empty.</exception>
    private SyncTaskInfo GetTaskWithSamePath(String desiredDownloadPath)
    {
        if (StringUtils.isBlank(desiredDownloadPath)) throw new IllegalArgumentException("path is null or empty.");
        // Reads tasks directly, not through the task loop; Add calls it from inside its queued
        // action.
        for (SyncTaskInfo taskToDownload : tasks.values())
        {
            // The match ignores case, so /data/Sync and /data/sync count as the same location.
            if (StringUtils.equalsIgnoreCase(taskToDownload.Task.DownloadDir, desiredDownloadPath)) return taskToDownload;
        }
        return null;
    }
    
    /**
     * True when any torrent file lies in a subfolder, such as docs/a.txt or docs\a.txt; a torrent
     * of only names like a.txt gives false, and cleaning then checks only top-level files.
     */
    private boolean IsRecursive(TorrentTask task)
    {
        for (TorrentFile f : task.GetTorrent().Files)
        {
            if (f.Path.contains("\\") || f.Path.contains("/")) return true;
        }

        return false;
    }
	
	private void RemoveTorrentState(String infoHash64)
    {
        if (StringUtils.isBlank(infoHash64)) throw new IllegalArgumentException("infoHash64 is null or empty.");
        torrentClientStateManager.Remove(infoHash64);
    }
	
	private void RestartWorker(ITaskDownloader justFinishedTaskDownloader)
	{
		Log.debug("Downloader: RestartWorker - enter");
        // Ignores callbacks from a worker that is no longer current, so a late report from a
        // stopped downloader cannot clear the worker that replaced it.
        if (currentTaskDownloader != null)
        {
            if (currentTaskDownloader != justFinishedTaskDownloader) return;
            currentTaskDownloader = null;
        }

        if (disposed) return;

        // start the next possible torrent, if at least one is still available.
        for (String infoHash64 : tasks.keySet())
        {
            SyncTaskInfo taskInfo = tasks.get(infoHash64);
            // Each eligible task gets UpdateWorker, but only the first one starts a worker and the
            // rest return early; HashMap order decides which task goes first.
            if (taskInfo.Task.IsRunning && !taskInfo.State.getFailed() && !taskInfo.State.getCompleted())
            {
                UpdateWorker(taskInfo);
            }
        }
	}
	
	 /// <summary>
    /// Save the torrent download state into the torrent blackboard.
    /// </summary>
    /// <param name="downloader">The downloader task.</param>
	private void SaveTorrentState(ITaskDownloader downloader)
	{        
        if (downloader == null) throw new IllegalArgumentException("downloader");

        // Marks that the stored state must be written and listeners told.
        boolean remember = false;

        TorrentPeerState peerState = torrentClientStateManager.GetValue(downloader.getInfoHash64());
        DownloadState state = downloader.getState();
        // The first report for this hash creates the stored state, bitmap included.
        if (peerState == null)
        {
            peerState = new TorrentPeerState(state.getCompleted(), state.getDownloadedBytes(), downloader.getInfoHash64(),
                                             downloader.getTask().GetTorrent().Name, downloader.getBitMap());
            peerState.SetFailed(state.getFailed());
            remember = true;
        }
        else
        {
            // An existing state is rewritten only when bytes, completion or failure changed; the
            // bitmap is refreshed only along with them, so a report that changes only the bitmap
            // writes nothing.
            if (peerState.DataBytesDownloaded != state.getDownloadedBytes() || peerState.Complete != state.getCompleted() || peerState.IsFailed() != state.getFailed())
            {
                peerState.DataBytesDownloaded = state.getDownloadedBytes();
                peerState.Complete = state.getCompleted();
                peerState.SetFailed(state.getFailed());
                peerState.BitMap = downloader.getBitMap();
                remember = true;
            }
        }

        if (remember)
        {
            try
            {
                // Stores the state for 150 days; listeners are told only after a successful store,
                // and a store or listener failure is logged, not rethrown.
                torrentClientStateManager.Set(downloader.getInfoHash64(), peerState, Duration.standardDays(150L));
                for (StateChangedListener listener : stateChangedListeners)
                {
                    listener.stateChanged(new StateChangedEvent(this, downloader.getTask(), state));
                }
            }
            catch (Exception exc)
            {
                Log.error("Downloader: Could not update torrent state in blackboard. Exception: " + exc.getMessage(), exc);
            }
        }
    	}
	
	private void UpdateWorker(SyncTaskInfo newTakeTask)
	{
        if (newTakeTask == null) throw new IllegalArgumentException("task");
        if (disposed) return;

        TorrentTask newTask = newTakeTask.Task;
        Log.debug(String.format("Downloader: UpdateWorker enter - new %s, old %s", newTask.GetTorrentInfoHash64(), (currentTaskDownloader == null ? "null" : currentTaskDownloader.getInfoHash64())));
        if (newTask.IsRunning)
        {
            // A running task waits while another worker is active; RestartWorker can start it once
            // that worker reports its end.
            if (currentTaskDownloader != null) return;

            String baseUrl = baseDownloadUrl;
            String BackSlash = "/";
            // Joins base and sub URL with one slash: base dl and sub URL /a/b give dl/a/b, and a
            // base already ending in / is not doubled.
            if (!baseUrl.endsWith(BackSlash)) baseUrl += BackSlash;
            String downloadUrl = baseUrl;
            if (!StringUtils.isBlank(newTakeTask.SubUrl))
            {
                downloadUrl += StringUtils.stripStart(newTakeTask.SubUrl, BackSlash);
            }
            currentTaskDownloader = new HttpTaskDownloader(newTask, downloadUrl, this, webDavHelper);
            currentTaskDownloader.Start();

            Log.debug("Downloader: UpdateWorker - new worker started.");
        }
        else
        {
            // Stopping affects the worker only if it belongs to this same TorrentTask instance; a
            // stopped task that is not current just stays idle.
            if (currentTaskDownloader != null && currentTaskDownloader.getTask() == newTask)
            {
                currentTaskDownloader.Stop();
                currentTaskDownloader = null;
                Log.debug("Downloader: UpdateWorker - worker stopped.");
            }
        }
	}
	
	/**
	 * True if any torrent file already exists under the task's download directory.
	 */
	private static boolean WouldOverwriteFile(TorrentTask task)
    {
        for (TorrentFile f : task.GetTorrent().Files)
        {
            if ((new File(task.DownloadDir, f.Path)).exists()) return true;
        }

        return false;
    }



	@Override
	public void Add(final TorrentTask task, final String subUrl) throws Exception {
		if (task == null) throw new IllegalArgumentException("task");

        // the copy of the task is modified here in the calling thread only, not in the task action.
        final TorrentTask torrentTask = new TorrentTask(task);
        //task downloadDir is relative
        if(!(new File(torrentTask.DownloadDir).isAbsolute()))
        {        	
            // Resolves a relative directory against savePath, e.g. /data and sync/a give
            // /data/sync/a, so later path checks and cleaning use absolute paths.
            torrentTask.DownloadDir = (new File(savePath, torrentTask.DownloadDir)).getAbsolutePath(); 
        }
        
        taskLoop.QueueWait(new RunAction() {
			@Override
			public void run() throws Exception {
				 // Checks run in this order: same directory, overwrite conflict, MD5 present for
				 // every file, then duplicate hash; any failure throws before the task is stored.
				 if (GetTaskWithSamePath(torrentTask.DownloadDir) != null) throw new IllegalArgumentException("A torrent task with the same location already exists.");
	             if (!torrentTask.Overwrite && SyncDownloader.WouldOverwriteFile(torrentTask))
	                    throw new IllegalStateException("Cannot add torrent task: Torrent would overwrite at least one file, but overwrite is not enabled in task.");
	                for (TorrentFile f : torrentTask.GetTorrent().Files)
	                {
	                    if (f.MD5 == null) throw new IllegalStateException("Torrents without MD5 check sum are not supported.");
	                }
	                String infoHash64 = torrentTask.GetTorrentInfoHash64();
	                SyncTaskInfo existingTask = tasks.get(infoHash64);
	                if (existingTask != null) throw new IllegalStateException("The same torrent is available.");
	                DownloadState state = new DownloadState(0, false, false);
	                // Backslashes become forward slashes so the URL join in UpdateWorker only has
	                // to handle /.
	                tasks.put(infoHash64, new SyncTaskInfo(torrentTask, subUrl.replace('\\', '/'), state));
	                
	                // Starting at once marks the task running and launches a worker if none is
	                // active.
	                Start(infoHash64); //start the new  task.                
			}});
	}
	

	/**
	 * Gets called before starting the download of a task. Args: the torrent downloader, the manual reset event responsible for abort detection.
	 */
	@Override
	public void BeforeDownload(ITaskDownloader downloader, ManualResetEvent abortHandle) throws Exception
	{
		if (downloader == null) throw new IllegalArgumentException("downloader");
        try
        {                
            File downloadDir = new File(downloader.getTask().DownloadDir);
            // A missing directory needs no cleaning. The task's Sync flag is passed as the
            // overwrite argument, so unlisted files and directories are removed only for sync
            // tasks.
            if (downloadDir.exists())
            {
                boolean isRecursive = IsRecursive(downloader.getTask());
                CleanForSync(downloader.getTask().DownloadDir, isRecursive, downloader.getTask().GetTorrent(), downloader.getTask().Sync, abortHandle);
            }
        }
        catch (Exception ex)
        {
            Log.error("Downloader: Failed to clean up download directory: " + ex.getMessage(), ex);
            // Rethrown after logging so the exception still reaches the caller.
            throw ex;
        }
	}
	
	/**
	 * Get a torrent task by info hash. A TorrentNotFoundException is thrown, if the torrent task is not found.
	 */
	@Override
	public TorrentTask Get(String infoHash64) throws TorrentNotFoundException {
		return GetFull(infoHash64).Task;
	}

	/**
	 * Get the credential for the web dav connection to download a torrent.
	 */
	@Override
	public void GetCredential(Ref<String> name, Ref<String> password) {
		// Fills the two Ref out-parameters from the WebDAV helper; nothing is returned directly.
		name.set(webDavHelper.getCredentialName());
		password.set(webDavHelper.getCredentialPassword());		
	}

	/**
	 * Get the current download state of a torrent task. A TorrentNotFoundException is thrown, if the torrent task is not found.
	 */
	@Override
	public DownloadState GetState(String infoHash64) throws TorrentNotFoundException {        
        return  GetFull(infoHash64).State;
	}
	
	/**
	 * called when the downloader aborts the download.
	 */
	@Override
	public void OnAborted(final ITaskDownloader downloader) {
		Log.info("Downloader:  Aborted downloading a task.\n" + downloader.getTask().DownloadDir);
		// Queued without waiting, so RestartWorker reads and writes tasks and
		// currentTaskDownloader on the task loop, not in the caller's thread.
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws Exception {
				RestartWorker(downloader);				
			}});
	}

	@Override
	public void OnFailed(final ITaskDownloader downloader, Exception exception) {
		Log.warn("Downloader: Failed to download a task: Exception" + exception.getMessage() + "\n" + downloader.getTask().DownloadDir, exception);
		 // Failure is handled like abort and success: the next eligible task is sought.
		 taskLoop.Queue(new RunAction() {
				@Override
				public void run() throws Exception {
					RestartWorker(downloader);				
				}});
		
	}

	@Override
	public void OnStateChanged(final ITaskDownloader downloader) {
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws Exception {
				// Copies the worker's latest state into the task record before saving; if the task
				// was removed meanwhile, GetFull throws and nothing is saved.
				GetFull(downloader.getInfoHash64()).State = downloader.getState();
                SaveTorrentState(downloader);				
			}});
		
	}

	@Override
	public void OnSuccess(final ITaskDownloader downloader) {
		Log.info("Downloader: Download completed. " + downloader.getTask().DownloadDir);
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws Exception {
				RestartWorker(downloader);				
			}});

	}

    
    /// <summary>
    /// Remove a torrent task from the download queue. Errors while removing are logged.
    /// </summary>
    /// <param name="infoHash64">The hash code of the info dictionary of the torrent task.</param>
	@Override
	public void Remove(final String infoHash64) {
        if (StringUtils.isBlank(infoHash64)) throw new IllegalArgumentException("infoHash64 is null or empty.");
        try
		{
			taskLoop.QueueWait(new RunAction() {
			@Override
			public void run() throws Exception {
				// Stop runs first so this task's worker is stopped before its record and stored
				// state are dropped; an unknown hash makes Stop throw, which is logged below.
				Stop(infoHash64);
	            tasks.remove(infoHash64);
	            RemoveTorrentState(infoHash64);
			}});
		}catch(Exception ex)
		{
			Log.error("Exception removing torrent: " + ex.getMessage(), ex);
		}         
	}	

	@Override
	public void Start(final String infoHash64) throws Exception {
		if (infoHash64 == null) throw new IllegalArgumentException("infoHash64");
		try
		{            
			taskLoop.QueueWait(new RunAction() {
			@Override
			public void run() throws Exception {
				SyncTaskInfo taskInfo = GetFull(infoHash64);
				TorrentTask task  = taskInfo.Task;
				// Skips only a task that is already running and completed; otherwise the task is
				// marked running and its failed flag cleared, which makes it eligible again in
				// RestartWorker.
				if (!task.IsRunning || !taskInfo.State.getCompleted())
				{
				    taskInfo.Task.IsRunning = true;
				    taskInfo.State.setFailed(false);
				    Log.trace("Downloader: started task '" + infoHash64 + "'. Path: '" + taskInfo.Task.DownloadDir + "'.");
				    UpdateWorker(taskInfo);
				}
			}});                    
		}catch(Exception ex)
		{
			Log.error("Downloader: Exception starting download: " + ex.getMessage(), ex);
			throw ex;
		}      
	}

	@Override
	public void Stop(final String infoHash64) throws Exception {
        if (infoHash64 == null) throw new IllegalArgumentException("infoHash64");
        
		try {
			taskLoop.QueueWait(new RunAction() {
				@Override
				public void run() throws Exception {
					SyncTaskInfo taskInfo = GetFull(infoHash64);
					// Only marks the task stopped; its record and stored state stay, so Start can
					// resume it.
					taskInfo.Task.IsRunning = false;
					Log.trace("Downloader - Stop: stopped task '" + infoHash64 + "'. Path: '" + taskInfo.Task.DownloadDir + "'.");
		            UpdateWorker(taskInfo);
				} });
		}
		catch (Exception ex) {
			Log.error("Downloader: Exception stopping download: " + ex.getMessage(), ex);
			throw ex;
		}         

	}
	
	
	@Override
	public void addStateChangedListener(StateChangedListener listener)
	{
		// Listeners are not checked for null or duplicates; each entry is called once for every
		// stored state change.
		stateChangedListeners.add(listener);
	}

	
	@Override
	public void close()
	{
		// Set before the worker is stopped; from then on UpdateWorker and RestartWorker return
		// without starting anything.
		disposed = true;
        if (currentTaskDownloader != null)
        {
            try
            {
                currentTaskDownloader.Stop();
            }
            catch (Exception exc)
            {
                Log.error("Downloader: Failed to stop download thread. Exception: " + exc.getMessage(), exc);
            }
        }
        // Cleared even when Stop failed.
        currentTaskDownloader = null;
        Log.debug("Downloader:  SyncDownloader disposed.");
		
	}

	@Override
	public void removeStateChangedListener(StateChangedListener listener)
	{
		stateChangedListeners.remove(listener);
	}
	
	

}
