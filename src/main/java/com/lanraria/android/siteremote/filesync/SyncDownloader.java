package com.lanraria.android.siteremote.filesync;

import android.util.Log;

import com.lanraria.android.siteremote.FileHelper;
import com.lanraria.android.siteremote.ManualResetEvent;
import com.lanraria.android.siteremote.blackboard.IBlackboardManager;
import com.lanraria.android.siteremote.blackboard.Ref;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import lombok.SneakyThrows;

import org.apache.a.a.e;
import org.joda.time.Duration;

/**
 * Holds file sync tasks keyed by their base64 info hash and downloads at most one task at a time
 * over HTTP. Changes to the task map and to the current downloader are made on the task loop.
 */
public class SyncDownloader implements IDownloader, ITaskDownloaderResponsibility {

	//~ Constants 
	private static final String FACILITY = "FileSync";
	//~ Fields 
	
	// Used to acquire http credentials during download. (see ITaskDownloaderResponsibility).
	private IBlackboardManager blackboardManager;
	
	// Persists the current torrent states.
	private TorrentClientStateManager torrentClientStateManager;
	
	// Contains and handles the tasks this manager manages. 
	// A task and its task state is basically identified by the tasks' info hash.
	// ValueType: SyncTaskInfo
	Map<String,SyncTaskInfo> tasks = new HashMap<String,SyncTaskInfo>();
	
	// The task downloader that is currently running.
	// This will be not null if there is a downloader running.
	private HttpTaskDownloader currentTaskDownloader;
	
	// The machine's GUID this client currently runs on. 
	// Used as a part of the credentials for accessing the torrent files.
	private String machineGuid;
	
	// All changes to the tasks are executed in this task loop. 
	private TaskLoop taskLoop;
	private String savePath;
	// The base URL the task files are downloaded from.
	private String baseDownloadUrl;
	/**
	 * Set by close(). After that, UpdateWorker starts no new downloader and RestartWorker does not
	 * pick a next task.
	 */
	private boolean disposed = false;
	/**
	 * Listeners are called from SaveTorrentState, and only after a changed state has been stored.
	 */
	private List<StateChangedListener> stateChangedListeners = new ArrayList<StateChangedListener>(3);
	
	//~ Constructors 
	public SyncDownloader(String savePath, String baseDownloadUrl, TorrentClientStateManager torrentClientStateManager, String machineGuid, IBlackboardManager blackboardManager, TaskLoop taskLoop) {
		
		//Argument not nullchecks -->
			if (torrentClientStateManager == null) {
				throw new IllegalArgumentException("stateBlackboard");
			}
			if (taskLoop == null) {
				throw new IllegalArgumentException("taskLoop");
			}
		//<--
		
		this.baseDownloadUrl = baseDownloadUrl;
		this.savePath = savePath;
		this.torrentClientStateManager = torrentClientStateManager;
		this.blackboardManager = blackboardManager;
		this.machineGuid = machineGuid;
		this.taskLoop = taskLoop;
	}
	
	//~ Methods 
	
	/**
	 * Adds a new task to the manager and starts it.
	 * 
	 * Will fail if the task's overwrite flag is false and the torrent would overwrite
	 * an existing file in the destination directory.
	 * Will fail if a torrent with the same infohash is already managed by this instance.
	 * Will fail if a torrent with the same download path is already managed by this instance.
	 * Will fail if some of the torrents files do not contain a MD5 hash.
	 * 
	 * As soon as this method returns successfully, the task 
	 * is managed by this manager. The task will be downloaded as soon as the previous
	 * running task has finished or immediately if no other task is running. 
	 * This is all done asynchronously, so consider the added task's state unpredictable. 
	 */
	@Override
	public void Add(TorrentTask task, final String subUrl) throws Exception {
		if (task == null) {
			throw new IllegalArgumentException("task");
		}
	
		// DownloadDir is rewritten on this new TorrentTask, not on the caller's task.
		final TorrentTask torrentTask = new TorrentTask(task);

		// if the download dir isnt absolute, it will be relative to savePath.
		if (!new File(torrentTask.DownloadDir).isAbsolute()) {
			// For example, savePath "/data/sync" and DownloadDir "a" give "/data/sync/a". Paths
			// are made absolute first so GetTaskWithSamePath compares paths of the same form.
			torrentTask.DownloadDir = new File (savePath, torrentTask.DownloadDir).getAbsolutePath();
		}
		
		// The checks and the insert run as one task-loop step, so two Adds with the same path or
		// hash cannot both pass.
		taskLoop.QueueWait(new RunAction() {
			@Override
			public void run() throws Exception {
				if (GetTaskWithSamePath(torrentTask.DownloadDir) != null) {
					throw new IllegalArgumentException("A torrent task with the same location already exists.");
				}
				
				// Any existing file or directory at one of the torrent's paths counts as an
				// overwrite.
				if (!torrentTask.Overwrite && WouldOverwriteFile(torrentTask)) {
					throw new IllegalStateException("Cannot add torrent task: Torrent would overwrite at least one file, but overwrite is not enabled in task.");
				}
				
				// An MD5 is required because CleanDirectory uses CheckMD5 to decide whether an
				// existing file is deleted.
				TorrentFile [] files = torrentTask.GetTorrent().Files;
				for (TorrentFile file : files) {
					if (file.MD5 == null) {
						throw new IllegalStateException("Torrents without MD5 check sum are not supported.");
					}
				}
				
				String infoHash64 = torrentTask.GetTorrentInfoHash64();
				
				SyncTaskInfo tci = tasks.get(infoHash64);
				if (tci != null)
				{
					throw new IllegalStateException("The same torrent is available.");
				}
				
				DownloadState state = new DownloadState(0, false, false) ;
				// Backslashes become forward slashes because SubUrl is later appended to the
				// download URL.
				tasks.put(infoHash64, new SyncTaskInfo(torrentTask, subUrl.replace('\\','/'), state));
				
				// A downloader starts right away only if none is running. Otherwise the task waits
				// until RestartWorker picks it.
				Start(infoHash64);
			}
		});
	}
	
	/**
	 * 
	 * @throws TorrentNotFoundException when no task with the given info hash exists.
	 */
	@Override
	public TorrentTask Get(String infoHash64) throws TorrentNotFoundException {
		return GetFull(infoHash64).Task;
	}
	
	@Override
	public DownloadState GetState(String infoHash64) throws TorrentNotFoundException {
		return GetFull(infoHash64).State;
	}
		
	@Override
	public void Remove(final String infoHash64) {
		if (e.c(infoHash64)) {
			throw new IllegalArgumentException("infoHash64 is null or empty.");
		}
		
		// Failures are logged and not rethrown. For an unknown hash, Stop throws before anything
		// is removed, so the map and stored state stay unchanged.
		try {
			taskLoop.QueueWait(new RunAction() {
				@Override
				public void run() throws Exception {
					// Stop runs first, while GetFull can still find the task and its downloader
					// can still be matched and stopped.
					Stop(infoHash64);
					tasks.remove(infoHash64);
					RemoveTorrentState(infoHash64);
				}
			});
		} catch (Exception e) {
			Log.e(FACILITY, "Exception removing torrent: " + e.getMessage(), e);
		}
	}
	
	@Override
	public void Start(final String infoHash64) throws Exception {
		if (infoHash64 == null) {
			throw new IllegalArgumentException("infoHash64");
		}

		try {
			taskLoop.QueueWait(new RunAction() {
				@Override
				public void run() throws TorrentNotFoundException {
					SyncTaskInfo syncTask = GetFull(infoHash64);
					TorrentTask task = syncTask.Task;
					
					// Skipped only when the task is already running and completed. A running task
					// that is not complete just calls UpdateWorker again, which starts nothing if
					// a downloader exists.
					if (!task.IsRunning || !syncTask.State.getCompleted()) {
						task.IsRunning = true;
						// Clearing the failed flag lets RestartWorker pick this task again.
						syncTask.State.setFailed(false);
						Log.v(FACILITY, "Downloader: started task '" + infoHash64 + "'. Path: '" + syncTask.Task.DownloadDir + "'.");
						UpdateWorker(syncTask);
					}
				}
			});
		} catch (Exception ex) {
			Log.e(FACILITY, "Downloader: Exception starting download: " + ex.getMessage(), ex);
			throw ex;
		}
	}
	
	@Override
	public void addStateChangedListener(StateChangedListener listener) {
		stateChangedListeners.add(listener);
	}

	@Override
	public void removeStateChangedListener(StateChangedListener listener) {
		stateChangedListeners.remove(listener);
	}
		
	@Override
	public void Stop(final String infoHash64) throws Exception {
		if (infoHash64 == null) {
			throw new IllegalArgumentException("infoHash64");
		}
		
		try {
			taskLoop.QueueWait(new RunAction() {
				@Override
				public void run() throws TorrentNotFoundException {
					SyncTaskInfo syncTask = GetFull(infoHash64);
					TorrentTask task = syncTask.Task;
					
					// The current downloader is stopped only if it belongs to this task. Otherwise
					// the task simply drops out of RestartWorker's selection.
					task.IsRunning = false;
					Log.v(FACILITY, "Downloader - Stop: stopped task '" + infoHash64 + "'. Path: '" + syncTask.Task.DownloadDir + "'.");
					UpdateWorker(syncTask);
				}
			});
		} catch (Exception ex) {
			Log.e(FACILITY, "Downloader: Exception stopping download: " + ex.getMessage(), ex);
			throw ex;
		}
	}
	
	@Override
	public void BeforeDownload(ITaskDownloader downloader, ManualResetEvent stopEvent) {
		//contract
		if (downloader == null) {
			throw new IllegalArgumentException("downloader");
		}
	
		try 
		{
			// A download directory that does not exist yet has nothing to clean.
			if (new File(downloader.getTask().DownloadDir).exists())
			{
				CleanForSync(
					downloader.getTask().DownloadDir,
					downloader.getTask().GetTorrent(),
					downloader.getTask().Sync,
					stopEvent);
			}
		}
		catch (Exception e) {
			Log.e(FACILITY, "Downloader: Failed to clean up download directory: " + e.getMessage(), e);
			throw e;
		}
	}
	
	@Override
	public void GetCredential(Ref<String> userName, Ref<String> password) {
		String peerId = (String) blackboardManager.GetNValue("CtS.TorrentManager.PeerId");
		
		// The user name is the machine GUID with ":Guid" appended. The password is the PeerId
		// blackboard value.
		userName.set(machineGuid + ":Guid");
		password.set(peerId);
	}
	
	@Override
	public void OnAborted(final ITaskDownloader downloader) {
		Log.i(FACILITY, "Downloader:  Aborted downloading a task.\n" + downloader.getTask().DownloadDir);
		
		// Callbacks come from the downloader. The work is queued, not waited on, so that task and
		// worker changes happen on the task loop.
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() {
				RestartWorker(downloader);
			}
		});
	}
	
	@Override
	public void OnFailed(final ITaskDownloader downloader, final Exception ex) {
		Log.w(FACILITY, "Downloader: Failed to download a task: Exception" + ex.getMessage() + "\n" + downloader.getTask().DownloadDir, ex);
		
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() {
				RestartWorker(downloader);
			}
		});
	}
	
	@Override
	public void OnStateChanged(final ITaskDownloader downloader) {
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws TorrentNotFoundException {
				// GetFull throws if the task was removed in the meantime. The state is then not
				// saved.
				GetFull(downloader.getInfoHash64()).State = downloader.getState();
				SaveTorrentState(downloader);
			}
		});
	}
	
	@Override
	public void OnSuccess(final ITaskDownloader downloader) {
		Log.i(FACILITY, "Downloader: Download completed. " + downloader.getTask().DownloadDir);
	
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() {
				RestartWorker(downloader);
			}
		});
	}
	
	@Override
	public void close() {
		// Set before stopping, so that UpdateWorker and RestartWorker start nothing from here on.
		disposed = true;
		if (currentTaskDownloader != null) {
			try {
				currentTaskDownloader.Stop();
			} catch (Exception ex) {
				Log.e(FACILITY, "Downloader: Failed to stop download thread. Exception: " + ex.getMessage(), ex);
			}
		}
		currentTaskDownloader = null;
		
		Log.d(FACILITY, "Downloader:  SyncDownloader disposed.");
	}
	
	
	//~ Helpers 
	final void RestartWorker(ITaskDownloader downloader) {
		Log.d(FACILITY, "Downloader: RestartWorker - enter");
		
		// A late callback from a downloader that is no longer current is ignored, so it cannot
		// clear the current one.
		if (currentTaskDownloader != null) {
			if (currentTaskDownloader != downloader) {
				return;
			} else {
				// This is now safe, since UpdateWorker will set the new downloader.
				currentTaskDownloader = null;
			}
		}
		
		if (!disposed) {
			// The first eligible task starts a downloader. Later calls find currentTaskDownloader
			// set and do nothing. HashMap order decides which task runs next.
			for(String key : tasks.keySet()) {
				SyncTaskInfo tci = tasks.get(key);
				
				if (!tci.Task.IsRunning) {
					continue;
				}
				
				// Failed tasks stay out of the selection until Start clears the flag.
				if (tci.State.getFailed()) {
					continue;
				}
				
				if (tci.State.getCompleted()) {
					continue;
				}
				
				UpdateWorker(tci);
			}
		}
	}
	
	final void UpdateWorker(SyncTaskInfo tci) {
		if(tci == null) {
			throw new IllegalArgumentException("task");
		}
		
		if (disposed) {
			return;
		}
		
		Log.d(FACILITY, String.format("Downloader: UpdateWorker enter - new %s, old %s", tci.Task.GetTorrentInfoHash64(), currentTaskDownloader == null ? "null" : currentTaskDownloader.getInfoHash64()));
	
		if (tci.Task.IsRunning) {
			if (currentTaskDownloader == null)
			{
				String downloadUrl = baseDownloadUrl;
				if (!e.c(tci.SubUrl)) {
					downloadUrl += e.a(tci.SubUrl, File.separator);
				}
				currentTaskDownloader = new HttpTaskDownloader(tci.Task, downloadUrl, this);
				currentTaskDownloader.Start();
				Log.d(FACILITY, "Downloader: UpdateWorker - new worker started.");
			}
		}
		else {
			// The downloader is matched by identity of the TorrentTask object.
			if ((currentTaskDownloader != null && currentTaskDownloader.getTask() == tci.Task)) {
				currentTaskDownloader.Stop();
				
				currentTaskDownloader = null;
				Log.d(FACILITY, "Downloader: UpdateWorker - worker stopped.");
			}
		}
	}
	
	//helpers
	/**
	 * Gets the task with same download path
	 */
	final SyncTaskInfo GetTaskWithSamePath(final String path) {
		if (e.c(path)) {
			throw new IllegalArgumentException("path is null or empty.");
		}
		
		for (SyncTaskInfo tci : tasks.values())
		{
			if (e.b(tci.Task.DownloadDir, path)) {
				return tci;
			}
		}

		return null;
	}
	
	/**
	 * Removes the torrent state from the state manager.
	 * @param infoHash64 info hash of the torrent
	 */
	final void RemoveTorrentState(String infoHash64) {
		if (e.c(infoHash64)) {
			throw new IllegalArgumentException("infoHash64 is null or empty.");
		}
		
		torrentClientStateManager.Remove(infoHash64);
	}
	
	/**
	 * Updates the stored state of a running Torrent and notifies the listeners if it changed.
	 */
	final void SaveTorrentState(ITaskDownloader downloader) {
		if (downloader == null) {
			throw new IllegalArgumentException("downloader");
		}
		
		// The bitmap is stored only together with a change of bytes, completion or failure. A
		// bitmap-only change is not saved.
		boolean changed = false;
		
		TorrentPeerState tcd = torrentClientStateManager.GetValue(downloader.getInfoHash64());
		DownloadState state = downloader.getState();
		if (tcd == null) {
			tcd = new TorrentPeerState(
				state.getCompleted(),
				state.getDownloadedBytes(),
				downloader.getInfoHash64(),
				downloader.getTask().GetTorrent().Name,
				downloader.getBitMap()
			);			
			tcd.SetFailed(state.getFailed());
			changed = true;
		}
		else {
			if (tcd.DataBytesDownloaded != state.getDownloadedBytes()
				|| tcd.Complete != state.getCompleted()
				|| tcd.IsFailed() != state.getFailed())
			{
				tcd.DataBytesDownloaded = state.getDownloadedBytes();
				tcd.Complete = state.getCompleted();
				tcd.SetFailed(state.getFailed());
				tcd.BitMap = downloader.getBitMap();
				changed = true;
			}
		}
		
		if (changed) {
			try  {
				// The state is stored with a 150-day duration. If Set throws, listeners are not
				// called and the error is only logged.
				torrentClientStateManager.Set(downloader.getInfoHash64(), tcd, Duration.standardDays (150));
				
				for(StateChangedListener listener : stateChangedListeners) {
					listener.stateChanged(new StateChangedEvent(this, downloader.getTask(), state));
				}
			} catch (Exception ex) {
				Log.e(FACILITY, "Downloader: Could not update torrent state in blackboard. Exception: " + ex.getMessage(), ex);
				
			}
		}
	}
	
	/** 
	 * @param infoHash64 info hash of the wanted task. 
	 * @throws TorrentNotFoundException when a torrent with the given infoHash could not be found.
	 */
	final SyncTaskInfo GetFull(final String infoHash64) throws TorrentNotFoundException {
		if (e.c(infoHash64)) {
			throw new IllegalArgumentException("infoHash64 is null or empty");
		}

		final Ref<SyncTaskInfo> ref = new Ref<SyncTaskInfo>();
		
		try {
			taskLoop.QueueWait(new RunAction() {
				@Override
				public void run() {
					ref.set(tasks.get(infoHash64));
				}
			});
		} catch (Exception ex) {
			// A task-loop failure leaves ref empty and therefore ends in TorrentNotFoundException.
			ex.printStackTrace();
		}

		if (ref.get() == null) {
			throw new TorrentNotFoundException(infoHash64);
		}
		
		return ref.get();
	}
	
	private static void CleanForSync(String pathToClean, Torrent torrent, boolean sync, ManualResetEvent stopEvent) {
		if (e.c(pathToClean)) {
			throw new IllegalArgumentException("pathToClean is null or empty.");
		}
		
		File cleanDir = new File(pathToClean);
		if (!cleanDir.exists()) {
			throw new IllegalArgumentException("pathToClean does not specify an existing directory.");
		}
		
		// getParent() is null for a root such as "/". This keeps the cleanup from deleting below a
		// filesystem root.
		if (cleanDir.getParent() == null) {
			throw new IllegalArgumentException("pathToClean specifies a root directory. For security reasons CleanForSync does not work with root directories.");
		}
		
		if (torrent == null) {
			throw new IllegalArgumentException("torrent");
		}

		// An empty relative path starts the scan at cleanDir itself.
		String relativePath = "";
		CleanDirectory(cleanDir.getPath(), relativePath, torrent.Files, sync, stopEvent);
	}
	
	/**
	 * Lets IOException and OperationAbortedException leave without a throws clause. BeforeDownload
	 * logs and rethrows them.
	 */
	@SneakyThrows
	private static void CleanDirectory(String pathToClean, String relativePath, final TorrentFile[] torrentFiles, boolean sync, ManualResetEvent stopEvent) {
		File currentDir = new File(pathToClean, relativePath);
		if (currentDir.getParent() == null) {
			// this is the root directory -> better do not use this algorithm here.
			throw new IllegalArgumentException("CleanDirectory does not work on root directories.");
		}
		
		//1. Take all files in the downloaded folder and check if they are in the torrent.
		for(File file : currentDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isFile();
			}
		})) {
			try
			{
				// WaitOne(0) polls the stop event without blocking, so a stop aborts between
				// files. An interrupt is treated as a stop as well.
				if (stopEvent.WaitOne (0)) {
					throw new OperationAbortedException();
				}
			}
			catch (InterruptedException interruptExc) {
				throw new OperationAbortedException();
			}
			
			// For example, relativePath "sub" and name "a.txt" give "sub/a.txt", which is compared
			// with TorrentFile.Path.
			File relativeFile = relativePath.isEmpty() ? new File(file.getName()) : new File(relativePath, file.getName());

			TorrentFile torrentFile = null;
			for (TorrentFile tFile : torrentFiles) {
				if (e.b(tFile.Path, relativeFile.getPath())) {
					torrentFile = tFile;
					break;
				}
			}
			
			// if sync and the file is not part of the torrent, it will always be deleted
			if ((torrentFile == null && sync) //if a file is not part of the torrent and we dont sync, do not do anything with it
				// or if the file is at least as large as the torrent file and it doesnt match md5, then it is corrupted and will be deleted
				|| (torrentFile != null && file.length() >= torrentFile.Length && !torrentFile.CheckMD5(file, stopEvent))) {
				// One failed delete aborts the whole cleanup.
				if (!file.delete()) {
					throw new IOException("Could not delete the file " + file.getPath());
				}
			}
		}
		
		//2. now take all directories and check if there is a torrent file, which lies in the current subdirectory -> if not, delete the current directory
		for(File subdir : currentDir.listFiles(new FileFilter() {
			@Override
			public boolean accept(File file) {
				return file.isDirectory();
			}
		})) {
			try
			{
				if (stopEvent.WaitOne (0)) {
					throw new OperationAbortedException();
				}
			}
			catch (InterruptedException interruptExc) {
				throw new OperationAbortedException();
			}
			
			File relativeFile = relativePath.isEmpty() ? new File(subdir.getName()) : new File(relativePath, subdir.getName());
			
			// trailing separator, so only torrent files inside this directory match
			String dirPath = relativeFile.getPath() + File.separatorChar;
			
			boolean foundTorrent = false;

			for (TorrentFile tFile : torrentFiles) {
				if (e.e(tFile.Path, dirPath)) {
					foundTorrent = true;
					break;
				}
			}
			
			// Without sync, the directory is left alone and is not descended into.
			if (!foundTorrent) {
				if (sync) {
					FileHelper.removeDirectory(subdir);
				}
			}
			else {
				// pathToClean stays the base, and only relativePath grows with each level.
				CleanDirectory(pathToClean, relativeFile.getPath(), torrentFiles, sync, stopEvent);
			}
		}

	}
	
	/**
	 * True as soon as one torrent path exists under DownloadDir, whether as a file or as a
	 * directory.
	 */
	static boolean WouldOverwriteFile(TorrentTask task)	{
		boolean dirOrFileExists = false;
		for (TorrentFile file : task.GetTorrent().Files) {
			if (new File(task.DownloadDir, file.Path).exists()) {
				dirOrFileExists = true;
				break;
				}
		}
		return dirOrFileExists;
	}
	
	// A managed task together with its download state.
	class SyncTaskInfo {
		public String SubUrl;
		
		// The torrent contains a file hierarchy, a description, etc.
		public TorrentTask Task;
		public DownloadState State;
		
		//~ Constructors 
		public SyncTaskInfo(TorrentTask task, String subUrl, DownloadState State) {
			SubUrl = subUrl;
			Task = task;
			this.State = State;
		}
	}
}
