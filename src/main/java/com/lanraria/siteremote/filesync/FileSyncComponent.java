/*
 * Keeps local folders in step with folder-sync tasks read from a server-to-client blackboard. For
 * each task it registers a download with a downloader, records per-task progress on a
 * client-to-server blackboard, and copies a completed download into the task's destination once
 * its minimum sync time has passed. The constructor resolves and creates the sync root. After
 * that, the WebDAV helper's root-URL and download-time callbacks drive Restart and
 * ReStartDownloadOrSchedule, which create or tear down the downloader. Task-board changes lead to
 * SyncTaskList, which reconciles tasks, states and known tasks; downloader events and timers lead
 * to stateChanged, which handles disk space, failures and the copy. Almost all of this work is
 * posted to taskLoop, and close sets the disposed flag before releasing timers, downloader, loop
 * and boards.
 */
package com.lanraria.siteremote.filesync;

import io.files.FileUtils;
import io.files.PathUtils;

import com.lanraria.events.EventBus;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.blackboard.BlackboardChangeType;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.BlackboardPair;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.Ref;
import com.lanraria.siteremote.webdav.DownloadTimeChangedListener;
import com.lanraria.siteremote.webdav.HttpTeamRootUrlChangedListener;
import com.lanraria.siteremote.webdav.WebDavHelper;
import com.lanraria.util.Log;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class FileSyncComponent implements StateChangedListener, HttpTeamRootUrlChangedListener, DownloadTimeChangedListener {
	static private Logger log = Logger.getLogger("SiteRemote Client:FileSync");
	/**
	 * Below 100 MiB (104,857,600 bytes) of free space in the sync root, stateChanged stops
	 * downloads that are not complete. The gap up to the 200 MiB start limit means a value between
	 * the two neither stops nor resumes anything.
	 */
	private static final int MI_DISKSPACE_DOWN_LIMIT = 100 * 1024 * 1024;
	/**
	 * A download paused for lack of disk space is resumed only when free space exceeds 200 MiB
	 * (209,715,200 bytes). That number still fits in an int.
	 */
	private static final int MI_DISKSPACE_UP_LIMIT = 200 * 1024 * 1024;

	/**
	 * Lifetime passed to every blackboard Set in this class, about two years. The constructor
	 * rewrites SyncRootFolder once fewer than 30 days of it remain.
	 */
	private static final Duration ExpirationAge = Duration.standardDays(730);
	private static final Duration ExpirationDiff = Duration.standardDays(365);
	/**
	 * Pause between the up to ten attempts of DeleteDirectory, so giving up takes at least nine
	 * seconds of sleeping.
	 */
	private final Duration RetryPauseOnFailedDelete = Duration.standardSeconds(1);

	/**
	 * Downloaded byte count per task key, taken when SyncTaskList adds the task to the downloader.
	 * stateChanged compares it with the current count to clear FirewallOrNatNotOpen once new bytes
	 * arrive. It is cleared whenever a new downloader is created.
	 */
	private Map<String, Long> bytesDownloadedToCheck;

	/**
	 * The single handler that Restart registers for the task board prefix; close removes it. It
	 * forwards to OnTaskChange or OnTaskChangeSetError, depending on mb_Failed when it was first
	 * created.
	 */
	private BlackboardManagerInterface.BlackboardChangeHandler taskBlackboardChangedHandler;

	private BlackboardManagerInterface blackboardManager;

	/**
	 * stCBoard holds the tasks that getTasks reads; ctSBoard holds the per-task states that
	 * SetState, RemoveState and getStates write and read.
	 */
	private BlackboardInterface stCBoard;
	private BlackboardInterface ctSBoard;
	/**
	 * Built over the torrents board, handed to each new SyncDownloader and closed in close.
	 */
	private TorrentClientStateManager stateManager;
	private Environment mk_Environment ;

	/**
	 * Work that touches downloader, knownFolderToTask or the boards is posted here rather than run
	 * on the caller's thread.
	 */
	private TaskLoop taskLoop;
	private IDownloader downloader;
	private ScheduledThreadPoolExecutor scheduler;
	private WebDavHelper webDavHelper;

	/**
	 * Pending timer that calls ReStartDownloadOrSchedule at the next download/pause mode change.
	 * StopDownload and close cancel it.
	 */
	private ScheduledFuture<?> downloadStartStopEvent;
	/**
	 * Pending timer that calls stateChanged(null). ScheduleEventToCopyCompletedTorrent cancels any
	 * pending one before it stores a new one.
	 */
	private ScheduledFuture<?> syncEvent;
	/**
	 * Time at which syncEvent fires. It is only compared while syncEvent is still pending, so the
	 * first request is always scheduled.
	 */
	private DateTime nextSyncRun = new DateTime().plusYears(20); //current setting: "far away in the future"
	/**
	 * Set by close. Queued actions check it again when they run, because close may happen after
	 * they were queued.
	 */
	private boolean mb_Disposed = false;
	/**
	 * Set when the sync root cannot be stored or created, or when Restart throws. While it is set,
	 * tasks are marked ServiceNotAvailable instead of downloaded.
	 */
	private boolean mb_Failed;
	/**
	 * Task last seen per key by SyncTaskList. It is used to detect a changed info hash and tasks
	 * that have disappeared, and it is cleared whenever a new downloader is created.
	 */
	private Map<String, SyncTask> knownFolderToTask;
	private String httpTeamRootUrl;
	private String syncRootPath;

	private final boolean FirewallIsOpen;

	/**
	 * Initializes a new instance of the {@link FileSyncComponent} class.
	 */
	public FileSyncComponent(final BlackboardManagerInterface ak_BlackboardManager,
			final ScheduledThreadPoolExecutor ak_SchedulerService,
			final WebDavHelper helper,
			final Environment environment) {

		FirewallIsOpen = true;
		taskLoop = new TaskLoop("File sync task loop");
		knownFolderToTask = new HashMap<String, SyncTask>();
		bytesDownloadedToCheck = new HashMap<String, Long>();
		mb_Failed = false;

		blackboardManager = ak_BlackboardManager;
		stCBoard = ak_BlackboardManager.Get( "StC.ContentManagement.FolderSync.");
		ctSBoard = ak_BlackboardManager.Get( "CtS.ContentManagement.FolderSync.");
		stateManager = new TorrentClientStateManager(blackboardManager.Get("CtS.TorrentManager.Torrents."));
		mk_Environment = environment;
		scheduler = ak_SchedulerService;
		webDavHelper = helper;

		BlackboardInterface contentMangagement = ak_BlackboardManager.Get( "CtS.ContentManagement.");
		try {
			final Ref<Expirable> lk_Value = new Ref<>();
			// Reuses a stored, non-null root; otherwise it stores the default. Example: a stored
			// expiry 20 days ahead minus 30 days lies 10 days in the past, so the value is written
			// again with a fresh 730-day lifetime.
			if( !contentMangagement.TryGet("SyncRootFolder", lk_Value) || (lk_Value.get().Value == null)) {
				syncRootPath = GetDefaultSyncRootFolder();
				contentMangagement.Set("SyncRootFolder", syncRootPath, ExpirationAge);
			} else {
				syncRootPath = (String)lk_Value.get().Value;
				if( lk_Value.get().ExpirationTime.minusDays(30).isBeforeNow()) {
					contentMangagement.Set("SyncRootFolder", syncRootPath, ExpirationAge);
				}
			}
		} catch (BlackboardException e) {
			log.info("Failed saving 'SyncRootFolder' info. Ex: " + e.getMessage(), e);
			mb_Failed = true;
		} finally {
			// Runs even after a BlackboardException, so the temporary board is always released.
			contentMangagement.Close();
		}
		if( !mb_Failed) {
			// A stored path that holds environment variables is resolved on each start, and the
			// result is published as the SyncRootFolder variable for other expansions.
			syncRootPath = mk_Environment.expandPath(syncRootPath);
			mk_Environment.addVariable("SyncRootFolder", syncRootPath);

			File syncRoot = new File(syncRootPath);
			// Failure to create the root only sets mb_Failed; Restart later publishes Active as
			// false and switches to error reporting.
			if (!syncRoot.exists()) {
				if (!syncRoot.mkdirs()) {
					log.info("Failed to create sync-directory");
					mb_Failed = true;
				}
			}
		}
		// Queued so the cleanup runs on the loop. Its exceptions are swallowed so that startup
		// continues.
		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws Exception {
				try{
					RemoveOldTargetFolders();
				} catch(Exception ex){
					//ignore
				}
			}
		});

		// Registered last, after every field is set, because these callbacks start the downloader.
		helper.addRootUrlChangedListener(this);
		helper.addDownloadTimeChangedListener(this);
	}

	/**
	 * Replaces the destination with a copy of the download directory. It removes a directory or
	 * file at that path, recreates it and copies. Whether it recurses comes from IsRecursive:
	 * files a.txt and b.txt give a flat copy, while sub/c.txt makes it recursive.
	 */
	private void CopyTorrentDirToTarget(final SyncTask ak_Task) throws IOException {
		if( ak_Task == null ) throw new IllegalArgumentException("ak_Task");

		boolean lb_IsRecursive = IsRecursive(ak_Task);

		File destDir = new File(ak_Task.DestinationDir);
		if(destDir.exists() && destDir.isDirectory()){
			FileUtils.deleteDirectory(destDir, lb_IsRecursive, true);
			log.trace("Deleted the directory '" + ak_Task.DestinationDir + "'");
		}
		if(destDir.exists() && destDir.isFile()){
			FileUtils.deleteFile(destDir, true);
			log.trace("Deleted the file '" + ak_Task.DestinationDir + "'");
		}

		destDir.mkdirs();
		FileUtils.copyDirectory(new File(ak_Task.TorrentTask.DownloadDir), destDir, lb_IsRecursive, true, true);

		log.info( String.format("Torrent: %s. Copy from '%s' to '%s'.", ak_Task.TorrentInfoHash64, ak_Task.TorrentTask.DownloadDir, ak_Task.DestinationDir));
	}

	/**
	 * Replaces any existing downloader with a new SyncDownloader for the current root and URL. It
	 * clears both per-task caches so that every task counts as new and is added again, then runs a
	 * full reconciliation through OnTaskChange.
	 */
	private void CreateDownloader() throws Exception {
		if( mb_Disposed ) return;

		taskLoop.QueueWait(new RunAction() {
			@Override
			public void run() throws Exception {
				if( mb_Disposed ) return;

				// The old downloader is closed before the field is overwritten, so only one
				// downloader is open at a time.
				if( downloader != null) downloader.close();

				downloader = new SyncDownloader(syncRootPath, httpTeamRootUrl, stateManager, webDavHelper, taskLoop);
				log.info("Using http-downloader.");

				knownFolderToTask.clear();
				bytesDownloadedToCheck.clear();
				// Attached before reconciliation, so downloader events from the newly added tasks
				// reach stateChanged.
				downloader.addStateChangedListener(FileSyncComponent.this);
				OnTaskChange(stCBoard, BlackboardChangeType.AddOrModify,"",null,null);
			}
		});
	}

	/**
	 * Before a task whose hash changed is added again, this deletes from the old download
	 * directory each file whose path (ignoring case) is in the new torrent with a different length
	 * or MD5, so that file is downloaded again. Example: old a.bin of 10 bytes and new a.bin of 12
	 * bytes is deleted; an identical b.bin and a c.bin found only in the old torrent are kept.
	 */
	private void DeleteChangedFiles(final TorrentTask ak_OldTask, final TorrentTask ak_NewTask) {
		if( ak_OldTask == null ) throw new IllegalArgumentException("oldTask is null.");
		if( ak_NewTask == null ) throw new IllegalArgumentException("newTask is null.");

		for(final TorrentFile lk_OldFile : ak_OldTask.GetTorrent().Files) {
			for (TorrentFile lk_NewFile: ak_NewTask.GetTorrent().Files) {
				if (StringUtils.equalsIgnoreCase(lk_OldFile.Path, lk_NewFile.Path)) {
					if (!lk_OldFile.Length.equals(lk_NewFile.Length) ||
							!Arrays.equals(lk_OldFile.MD5, lk_NewFile.MD5)) {
						File lk_File = new File(ak_OldTask.DownloadDir, lk_OldFile.Path);
						lk_File.delete();
					}
					// Paths are matched at most once, so the first entry with the same path
					// decides.
					break;
				}
			}
		}
	}

	/**
	 * Tries up to ten times with a one-second pause and rethrows the tenth IOException. An
	 * interrupt during the pause ends the retries with InterruptedException.
	 */
	private void DeleteDirectory(final String as_Directory, final boolean ab_Recursive) throws InterruptedException, IOException{
		File lk_Dir = new File(as_Directory);
		int li_RetryCount = 0;
		do {
			++li_RetryCount;
			try{
				FileUtils.deleteDirectory(lk_Dir,  ab_Recursive, true);
				return;
			} catch(IOException ioex) {
				if( li_RetryCount == 10) throw ioex;
				Thread.sleep(RetryPauseOnFailedDelete.getMillis());
			}
		} while(true);
	}

	/**
	 * Removes the listener before closing, so the closing downloader no longer calls stateChanged.
	 * The null field makes SyncTaskList and stateChanged skip their work until CreateDownloader
	 * runs again.
	 */
	private void DestroyDownloader() throws Exception {
		if( mb_Disposed ) return;

		taskLoop.QueueWait(new RunAction() {
			@Override
			public void run() throws Exception {
				if( !mb_Disposed && downloader != null) {
					downloader.removeStateChangedListener(FileSyncComponent.this);
					downloader.close();
					downloader = null;
					log.info("Downloader destroyed.");
				}
			}
		});
	}

	private String GetDefaultSyncRootFolder() {
		return mk_Environment.expandPath("$(LanraRiaData)/SiteRemote/Sync");
	}

	/**
	 * True as soon as any file path contains a slash or backslash. Example: a.txt and docs/b.txt
	 * give true, a.txt alone gives false.
	 */
	private boolean IsRecursive(final SyncTask ak_Task) {
		for (TorrentFile file: ak_Task.TorrentTask.GetTorrent().Files){
			if( file.Path.contains("\\") || file.Path.contains("/")){
				return true;
			}
		}
		return false;
	}

	/**
	 * Ignores which key changed: any task-board change leads to a full SyncTaskList pass.
	 */
	private void OnTaskChange(	final BlackboardInterface ak_Source,
			final BlackboardChangeType ae_EventType,
			final String as_Key,
			final Expirable ak_OldItem,
			final Expirable ak_NewItem) {

		log.trace("tasks changed event");
		SyncTaskList(null);
	}

	/**
	 * Used in place of OnTaskChange while mb_Failed is set. It drops states that no longer have a
	 * task, and for every task it sets ServiceNotAvailable, creating a Downloading state if none
	 * exists, then writes log type 8001.
	 */
	private void OnTaskChangeSetError(	final BlackboardInterface ak_Source,
			final BlackboardChangeType ae_EventType,
			final String as_Key,
			final Expirable ak_OldItem,
			final Expirable ak_NewItem) {

		taskLoop.Queue(new RunAction() {
			public void run() throws Exception {
				try{
				Map<String, SyncTask> lm_Tasks = getTasks();
				Map<String, SyncTaskState> lm_States = getStates();
				{
					// Keys are copied to an array first because removing from a HashMap while
					// iterating its key set would throw ConcurrentModificationException.
					String[] lk_RemovedKeys = new String[lm_States.size()];
					lk_RemovedKeys = lm_States.keySet().toArray(lk_RemovedKeys);
					for( String ls_RemovedKey: lk_RemovedKeys) {
						if( !lm_Tasks.containsKey(ls_RemovedKey)) {
							RemoveState(ls_RemovedKey);
							lm_States.remove(ls_RemovedKey);
						}
					}
				}

				for( Map.Entry<String, SyncTask> entry: lm_Tasks.entrySet() ) {
					final String lk_Key = entry.getKey();

					try{
						SyncTaskState lk_State = lm_States.get(lk_Key);
						if (lk_State == null) {
							DateTime lt_Now = new DateTime( DateTimeZone.UTC );
							lk_State = new SyncTaskState(entry.getValue().TorrentInfoHash64, lt_Now, SyncStage.Downloading, lt_Now);
						}

						lk_State.LastErrorText = null;
						lk_State.LastError = SyncErrors.ServiceNotAvailable;
						SetState(lk_Key, lk_State);
						lm_States.put(lk_Key, lk_State);

						final String ls_Message = "Synchronization of task '" + lk_Key + "' not started. The synchronization component has not been initialized correctly.";
						WriteSyncLogMessage(8001, ls_Message, 20);
					} catch(Exception ex) {
						log.error("Failed to set the failed state:" + ex.getMessage(), ex);
					}
				}
				} catch(Exception ex) {
					log.error("Exception in OnTaskChangeSetError:" + ex.getMessage(), ex);
				}
			}
		});
	}

	/**
	 * Each run first stops the current downloader. With a root URL and a long enough download
	 * time, it then creates a new downloader if the current time allows downloading, and it arms a
	 * timer for the next mode change.
	 */
	private void ReStartDownloadOrSchedule() {
		taskLoop.Queue(new RunAction() {
			public void run() throws Exception {
				// Taken before StopDownload so that it reflects whether a downloader was running
				// before this run.
				final boolean lb_DownloadIsStarted = (downloader!=null);
				StopDownload();

				if( StringUtils.isEmpty(httpTeamRootUrl)) return;

				WebDavHelper.DownloadTimeInfo lk_TimeInfo = webDavHelper.getDownloadTimeInfo();

				// No downloader and no timer are created here, so downloading stays off until the
				// next URL or download-time callback.
				if( lk_TimeInfo.hasSmallDownloadTime()) {
					log.info("Download time is too short. Download is disabled");
					return;
				}

				if( lk_TimeInfo.hasSmallDownloadPause()) {
					log.info("Download idle time is too short and will be ignored.");
				}

				final boolean lb_CanStarLDownload = lk_TimeInfo.canStartDownload();

				if( lb_CanStarLDownload ) {
					CreateDownloader();
				}

				// Example: a downloader was running (true) and the window has now closed (false),
				// so 'disabled' is logged. No message is written without a configured pause.
				if( lk_TimeInfo.hasDownloadPause() && ( lb_DownloadIsStarted != lb_CanStarLDownload ) ) {
					WriteSyncLogMessage(6000, lb_CanStarLDownload ? "File synchronization enabled" : "File synchronization disabled", 20);
				}

				// Without this timer, as with a too-short pause, the mode is only re-evaluated on
				// the next callback.
				if( lk_TimeInfo.hasDownloadPause() && !lk_TimeInfo.hasSmallDownloadPause()) {
					final long ll_TimeOffset = lk_TimeInfo.getNextModeChangeTimeOffset().getMillis();
					downloadStartStopEvent = scheduler.schedule(new Runnable() {
						@Override public void run() {
							ReStartDownloadOrSchedule();
						}}, ll_TimeOffset, TimeUnit.MILLISECONDS );
				}
			}
		});
	}

	/**
	 * For each running task whose stored stage is Synchronizing, meaning a previous copy failed,
	 * it deletes the destination path so that a later copy starts from nothing.
	 */
	private void RemoveOldTargetFolders() throws Exception{
		taskLoop.Queue(new RunAction() {
			public void run() throws Exception {
				try{
					Map<String, SyncTaskState> lm_States = getStates();
					for(  
							Iterator<Map.Entry<String, SyncTask>> lk_It = getTasks().entrySet().iterator(); 
							lk_It.hasNext(); ) {

						Map.Entry<String, SyncTask> lk_Entry = lk_It.next();
						if( lk_Entry.getValue().getState() == SyncState.Running) {
							final String lk_Key = lk_Entry.getKey();
							final SyncTask lk_Task = lk_Entry.getValue();
							try {
								final SyncTaskState lk_State = lm_States.get(lk_Key);
								if( lk_State.Stage != SyncStage.Synchronizing) continue;
								File file = new File(lk_Task.DestinationDir);
								if (file.exists()) {
									file.delete();
									log.trace("Deleted the folder/file '" + lk_Task.DestinationDir + "'");
								}
							} catch (Exception e) {
								log.error("failed to delete old target folder. " + e.getMessage(), e);
							}
						}
					}
				} catch (BlackboardException e) {
					log.error("RemoveOldTargetFolders - exception: " + e.getMessage(), e);
				}
			}
		});
	}

	private void RemoveState(final String as_Name) {
		if( as_Name == null ) throw new IllegalArgumentException("as_Name");

		ctSBoard.Remove(as_Name);
	}

	/**
	 * Starts or reschedules downloading if nothing has failed, then publishes Active as
	 * !mb_Failed. An exception here sets mb_Failed. The change handler is created only once, so
	 * the mode chosen on the first call stays for the component's life.
	 */
	private void Restart() {
		try {
			if( !mb_Failed) {
				ReStartDownloadOrSchedule();
				log.info("File synchronisation started. Url: " + httpTeamRootUrl);
			}

			blackboardManager.CmpNSetItem("CtS.ContentManagement.Active", !mb_Failed, ExpirationAge, ExpirationDiff);
		} catch(Exception ex) {
			log.warn("Failed to start file synchronisation. Exception: " + ex.getMessage());
			mb_Failed = true;
		}

		if( mb_Failed ){
			if( taskBlackboardChangedHandler == null ) {
				taskBlackboardChangedHandler = new BlackboardManagerInterface.BlackboardChangeHandler() {
					public void onChanged(	BlackboardInterface ak_Source,
							BlackboardChangeType ae_EventType,
							String as_Key,
							Expirable ak_OldItem,
							Expirable ak_NewItem) {
						OnTaskChangeSetError( ak_Source, ae_EventType, as_Key, ak_OldItem, ak_NewItem);
					}
				};
				blackboardManager.AddChangeHandler("StC.ContentManagement.FolderSync.", EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify), taskBlackboardChangedHandler);
				// Runs at once for tasks already on the board, since no change event may follow.
				OnTaskChangeSetError(stCBoard, BlackboardChangeType.AddOrModify, "", null, null);
			}
			return;
		}

		if( taskBlackboardChangedHandler == null ) {
			taskBlackboardChangedHandler = new BlackboardManagerInterface.BlackboardChangeHandler() {
				@Override
				public void onChanged(	BlackboardInterface ak_Source,
						BlackboardChangeType ae_EventType,
						String as_Key,
						Expirable ak_OldItem,
						Expirable ak_NewItem) {
					OnTaskChange( ak_Source, ae_EventType, as_Key, ak_OldItem, ak_NewItem);
				}
			};
			blackboardManager.AddChangeHandler("StC.ContentManagement.FolderSync.", EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify), taskBlackboardChangedHandler);
		}
	}

	/**
	 * Keeps one pending timer at the earliest requested time. Example: with a timer pending for
	 * 10:00, a request for 10:30 is ignored, while one for 9:45 cancels it and schedules 9:45.
	 */
	private void ScheduleEventToCopyCompletedTorrent(final DateTime at_SyncTime){
		log.debug("ScheduleEventToCopyCompletedTorrent enter: new = "+ at_SyncTime.toString() + ", current = " + nextSyncRun.toString());

		if( nextSyncRun.getMillis() <= at_SyncTime.getMillis() && (syncEvent != null && !syncEvent.isDone()) ) {
			return; // new event comes later then scheduled
		}

		if( syncEvent != null && !syncEvent.isDone()) {
			syncEvent.cancel(false);
		}

		nextSyncRun = at_SyncTime;
		// A time already past gives a negative delay, which the executor treats as 'run now'.
		long ll_Delay = at_SyncTime.getMillis() - new DateTime(DateTimeZone.UTC).getMillis();
		log.debug("ScheduleEventToCopyCompletedTorrent : scheduled in " + ll_Delay/1000 + " sec.");

		syncEvent = scheduler.schedule(new Runnable() {
			@Override public void run() {
				stateChanged(null);
			}
		}, ll_Delay, TimeUnit.MILLISECONDS);
	}

	private void SetState(final String as_Name, final SyncTaskState ak_State) throws BlackboardException {
		if( ak_State == null ) throw new IllegalArgumentException("ak_State");

		ctSBoard.Set(as_Name, ak_State, ExpirationAge);
	}

	/**
	 * The timer is cancelled first so it cannot restart downloading after the destroy. Destroy
	 * failures are logged, not thrown.
	 */
	private void StopDownload() {
		if( downloadStartStopEvent != null)
			downloadStartStopEvent.cancel(false);
		downloadStartStopEvent = null;
		try {
			DestroyDownloader();
		} catch(Exception ex) {
			log.info("Failed to destroy downloader. Exception: " + ex.getMessage(), ex);
		}
	}

	/**
	 * Full reconciliation, queued on the loop and skipped without a downloader. In order, it drops
	 * states whose hash differs from their task, creates states for new tasks, adds new or changed
	 * tasks to the downloader, removes tasks that have disappeared, deletes orphan states, and
	 * finally starts or stops each torrent according to IsRunning.
	 */
	private void SyncTaskList(final Object ak_EventData) {
		if (mb_Disposed) return;

		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws Exception {
				if ( mb_Disposed || downloader == null) return;

				try {
					Map<String, SyncTask> lm_Tasks;
					Map<String, SyncTaskState> lm_States;
					try {
						lm_Tasks = getTasks();
						lm_States = getStates();
						{
							String[] lk_RemovedKeys = new String[lm_States.size()];
							lk_RemovedKeys = lm_States.keySet().toArray(lk_RemovedKeys);
							for (String ls_RemovedKey : lk_RemovedKeys) {
								SyncTask task = lm_Tasks.get(ls_RemovedKey);
								// A stored state whose hash differs from the task's belongs to
								// older content, so it is dropped and states are read again. The
								// next phase then recreates it as Downloading.
								if(task != null && !lm_States.get(ls_RemovedKey).TorrentInfoHash64.equalsIgnoreCase(task.TorrentInfoHash64)) {
									RemoveState(ls_RemovedKey);
									lm_States = getStates();
								}
							}
						}
					} catch (Exception e) {
						throw new Exception("Failed to check changed folder content: " + e.getMessage(), e);
					}
					// create task states
					try {
						// New tasks start in stage Downloading with creation time and step time
						// both set to now in UTC.
						for (String key : lm_Tasks.keySet()) {
							if (!lm_States.containsKey(key)) {
								try {
									DateTime time = new DateTime(DateTimeZone.UTC);
									SyncTaskState state = new SyncTaskState(lm_Tasks.get(key).TorrentInfoHash64, time, SyncStage.Downloading, time);
									SetState(key, state);
									lm_States.put(key, state);
								} catch (Exception e) {
									log.error("Exception adding new task state: " + e.getMessage(), e);
								}
							}
						}
					} catch (Exception e) {
						throw new Exception("Failed to create state for new tasks: " + e.getMessage(), e);
					}
					// sync
					for (Map.Entry<String, SyncTask> entry : lm_Tasks.entrySet()) {
						final SyncTask lk_Task = entry.getValue();
						final String lk_Key = entry.getKey();

						try {
							final SyncTaskState lk_State = lm_States.get(lk_Key);
							SyncTask lk_OldTask = knownFolderToTask.get(lk_Key);
							// True means the key was already known with the same hash, so the
							// torrent is already in the downloader. Example: same hash means
							// continue; changed hash means Remove the old torrent, delete changed
							// files, then Add.
							boolean lb_ProcessTorrent = (lk_OldTask != null);
							if(lk_OldTask != null && !lk_OldTask.TorrentInfoHash64.equalsIgnoreCase(lk_Task.TorrentInfoHash64)){
								try {
									downloader.Remove(lk_OldTask.TorrentInfoHash64);
								} catch (TorrentNotFoundException e) {
									log.info("Could not remove torrent (not found)");
								}
								lb_ProcessTorrent = false;
								DeleteChangedFiles(lk_OldTask.TorrentTask, lk_Task.TorrentTask);
								log.info("Changed content of '" + lk_Key + "'. Path: '" + lk_Task.TorrentTask.DownloadDir + "' - removed from the torrent manager.");
							}

							// update tasks
							knownFolderToTask.put(lk_Key, lk_Task);

							// Tasks that getTasks rejected as AddToTorrentFailed are never added.
							if (lb_ProcessTorrent || lk_State.LastError == SyncErrors.AddToTorrentFailed) continue;
							// add new torrent to download
							downloader.Add(lk_Task.TorrentTask, StringUtils.startsWithIgnoreCase(lk_Key,"\\")? lk_Key.toString():"");
							DownloadState downloadState = downloader.GetState(lk_Task.TorrentInfoHash64);
							// Baseline for the firewall check in stateChanged; an unknown state
							// counts as 0 bytes.
							bytesDownloadedToCheck.put(lk_Key, (downloadState==null)?0L:(downloadState.getDownloadedBytes()));

							log.info("Added task '" + lk_Task.TorrentInfoHash64 + "'. Path: '" + lk_Task.TorrentTask.DownloadDir + "' to the torrent manager.");
							lk_State.LastError = SyncErrors.None;
							if (lk_State.Stage == SyncStage.AddToTorrent) {
								lk_State.Stage = SyncStage.Downloading;
								lk_State.LastStepChangeTimeUtc = org.joda.time.DateTime.now();
								lk_State.LastErrorText = null;
								log.info("Changed sync task '" + lk_Task.TorrentInfoHash64 + "' state to '" + lk_State.Stage.toString() + "'");
							}
							lk_State.IsSynchronized();
							SetState(lk_Key, lk_State);
							lm_States.put(lk_Key, lk_State);

							// Log normal start
							if (lk_State.LastError == SyncErrors.None && !lk_State.IsSynchronized()) {
								final String ls_Message = "Synchronization of task '" + entry.getKey() + "' started.";
								WriteSyncLogMessage(8000, ls_Message, 20);
							}
							if (lk_State.LastError == SyncErrors.FirewallOrNatNotOpen) {
								final String ls_Message = "Synchronization of task '" + entry.getKey() + "' could not be started because the firewall or NAT is not open for torrent traffic.";
								WriteSyncLogMessage(8002, ls_Message, 30);
							}
						} catch (Exception e) {
							// The state is replaced by AddToTorrent/AddToTorrentFailed, which
							// makes the later phases and stateChanged skip this task.
							log.error("Exception adding new task to the torrent manager: " + e.getMessage(), e);
							DateTime time = new DateTime(DateTimeZone.UTC);
							SyncTaskState state = new SyncTaskState(lm_Tasks.get(lk_Key).TorrentInfoHash64, time, SyncStage.AddToTorrent, time);
							state.LastErrorText = e.getMessage();
							state.LastError = SyncErrors.AddToTorrentFailed;
							SetState(lk_Key, state);
							lm_States.put(lk_Key, state);

							final String ls_Message = "Synchronization of task '" + lk_Key + "' could not be started: " + e.getMessage();
							WriteSyncLogMessage(8002, ls_Message, 30);
						}
					}

					{
						// Keys that disappeared from the board: their torrent is removed and their
						// download directory deleted. Tasks that failed to be added were never in
						// the downloader, so they are only forgotten.
						String[] lk_RemovedTasks = new String[knownFolderToTask.size()];
						lk_RemovedTasks = knownFolderToTask.keySet().toArray(lk_RemovedTasks);
						for (String ls_RemovedKey : lk_RemovedTasks) {
							if (!lm_Tasks.containsKey(ls_RemovedKey)) {
								SyncTask lk_Task = knownFolderToTask.remove(ls_RemovedKey);
								if (lm_States.get(ls_RemovedKey).LastError != SyncErrors.AddToTorrentFailed) {
									bytesDownloadedToCheck.remove(ls_RemovedKey);
									try {
										downloader.Remove(lk_Task.TorrentInfoHash64);

										final String ls_Message = "Synchronization of the task '" + ls_RemovedKey + "' stopped.";
										WriteSyncLogMessage(8004, ls_Message, 20);

										DeleteDirectory(lk_Task.TorrentTask.DownloadDir, IsRecursive(lk_Task));
										log.info("Removed the download directory '" + lk_Task.TorrentTask.DownloadDir + "'");
									} catch (Exception e) {
										log.error("Exception removing torrent '" + ls_RemovedKey + "' from the manager: " + e.getMessage(), e);
									}
								}
							}
						}
					}

					// delete state information
					{
						// Runs after the removal pass so that pass can still read each removed
						// task's LastError.
						String[] lk_RemovedKeys = new String[lm_States.size()];
						lk_RemovedKeys = lm_States.keySet().toArray(lk_RemovedKeys);
						for (String ls_RemovedKey : lk_RemovedKeys) {
							if (!lm_Tasks.containsKey(ls_RemovedKey)) {
								RemoveState(ls_RemovedKey);
								lm_States.remove(ls_RemovedKey);
							}
						}
					}
					// start/stop torrents
					for (Map.Entry<String, SyncTask> entry : lm_Tasks.entrySet()) {
						final String key = entry.getKey();
						final SyncTask lk_Task = entry.getValue();
						// Start or Stop is not attempted for tasks that were never added.
						if (lm_States.get(key) != null && lm_States.get(key).LastError == SyncErrors.AddToTorrentFailed) {
							continue;
						}
						final String lk_Hash = lk_Task.TorrentInfoHash64;
						try {
							// Called only for its exception: an unknown hash lands in the catch
							// and is recorded as TorrentStartStopFailed.
							downloader.Get(lk_Hash);
							if (lk_Task.TorrentTask.IsRunning) {
								downloader.Start(lk_Hash);
								log.info(String.format("Started the torrent (%s), Hash = %s: ", key, lk_Hash));
							} else {
								downloader.Stop(lk_Hash);
								log.info(String.format("Stopped the torrent (%s), Hash = %s: ", key, lk_Hash));
							}
						} catch (Exception e) {
							log.error(String.format("Exception %s the torrent (%s), Hash = %s: ",
									lk_Task.TorrentTask.IsRunning ? "starting" : "stopping",
											key, lk_Hash) + e.getMessage(), e);
							SyncTaskState state = lm_States.get(key);
							state.LastErrorText = e.getMessage();
							state.LastError = SyncErrors.TorrentStartStopFailed;
							SetState(key, state);
							// States are read again so that the next entries see what was just
							// written.
							lm_States = getStates();
						}
					}
				} catch (Exception ex) {
					log.warn("Exception:" + ex.getMessage(), ex);
				}
			}
		});
	}

	/**
	 * Passes the type numbers (6000, 8000–8004) and levels (20, 30) unchanged to the shared Log
	 * under source 'SiteRemote Client'.
	 */
	private void WriteSyncLogMessage(final int ae_Type, final String as_Text, final int ae_LogLevel) {
		Log logImpl = Log.getInstance();
		logImpl.logWithParams( ae_LogLevel, "SiteRemote Client", ae_Type, as_Text, null );
	}

	/**
	 * Builds a new map on each call. An entry that fails the cast is logged and skipped, and a
	 * failure of FindAll is logged, so the caller gets a partial or empty map instead of an
	 * exception.
	 */
	private Map<String, SyncTaskState> getStates() throws BlackboardException {
		HashMap<String, SyncTaskState> lm_States = new HashMap<String, SyncTaskState>();

		try {
			for( BlackboardPair pair: ctSBoard.FindAll( "*" ) )
				try{
					lm_States.put( pair.Key, (SyncTaskState)pair.Value.Value );
				} catch(Exception ex) {
					log.error("Exception getting state: " + ex.getMessage(), ex);
				}
		} catch(Throwable ex) {
			log.error("Exception getting states: " + ex.getMessage(), ex);
		}

		return lm_States;
	}
	/**
	 * Reads every task and expands its directories and file separators in place on the task
	 * object. A task whose download and destination directories are equal (ignoring case) gets an
	 * AddToTorrentFailed state and a type 8002 message. The finally block still puts it in the
	 * result, so callers see the task and skip it through its state.
	 */
	private Map<String, SyncTask> getTasks(){
		HashMap<String, SyncTask> result = new HashMap<String, SyncTask>();
		try {
			for( BlackboardPair pair: stCBoard.FindAll( "*" ) ) {
				final String ls_Name = pair.Key;
				try {
					final SyncTask lk_Task = (SyncTask)pair.Value.Value;
					try {
						//normalize path
						lk_Task.TorrentTask.DownloadDir = mk_Environment.expandPath(lk_Task.TorrentTask.DownloadDir);
						for (TorrentFile lk_File: lk_Task.TorrentTask.GetTorrent().Files) {
							lk_File.Path = PathUtils.normalizeSeparators(lk_File.Path);
						}
						lk_Task.DestinationDir = mk_Environment.expandPath(lk_Task.DestinationDir);
						if (StringUtils.equalsIgnoreCase(lk_Task.DestinationDir, lk_Task.TorrentTask.DownloadDir))
							throw new Exception("Download and destination directories are the same.");
					} catch (Exception ex) {
						DateTime lt_Now = new DateTime( DateTimeZone.UTC );
						SyncTaskState lk_State = new SyncTaskState(lk_Task.TorrentInfoHash64, lt_Now, SyncStage.AddToTorrent, lt_Now);
						lk_State.LastErrorText = ex.getMessage();
						lk_State.LastError = SyncErrors.AddToTorrentFailed;
						SetState(ls_Name, lk_State);

						WriteSyncLogMessage(8002, "Synchronization of task '" + ls_Name + "' could not be started: " + ex.getMessage(), 30);
						throw ex;
					}
					finally {
						result.put(ls_Name, lk_Task);
					}
				} catch(Exception ex) {
					log.error("Exception getting task: " + ex.getMessage(), ex);
				}
			}
		} catch (BlackboardException ex) {
			log.error("Exception: " + ex.getMessage(), ex);
		}

		return result;
	}

	/**
	 * Order matters: the flag stops queued actions, the listeners stop new callbacks, the timers
	 * are cancelled, and the downloader is closed through the loop before the loop itself is
	 * closed. The handler and boards are released last.
	 */
	public void close() {
		mb_Disposed = true;
		log.info("Disposing...");
		webDavHelper.removeRootUrlChangedListener(this);
		webDavHelper.removeDownloadTimeChangedListener(this);
		if( scheduler != null ) {
			if( syncEvent != null) {
				syncEvent.cancel(false);
				syncEvent = null;
			}
			if( downloadStartStopEvent != null ) {
				downloadStartStopEvent.cancel(false);
				downloadStartStopEvent = null;
			}
			scheduler = null;
		}
		if( downloader != null) {
			try {
				taskLoop.QueueWait(new RunAction() {
					public void run() throws Exception {
						// Closed on the loop so it does not run alongside queued work; any failure
						// is ignored so that the dispose continues.
						downloader.close();
					}
				});
			} catch(Exception ex) {
			}
			downloader = null;
		}
		if( taskLoop != null) {
			taskLoop.close();
		}
		taskLoop = null;

		if( blackboardManager != null) {
			blackboardManager.RemoveChangeHandler(taskBlackboardChangedHandler);

			if( stCBoard != null) stCBoard.Close();
			stCBoard = null;
			if( ctSBoard != null) ctSBoard.Close();
			ctSBoard = null;
			stateManager.close();
			blackboardManager = null;
		}
		log.info("disposed.");
	}

	@Override
	public void downloadTimeChanged() {
		if( mb_Disposed ) return;

		ReStartDownloadOrSchedule();
	}

	@Override
	public void httpTeamRootUrlChanged(String httpUrl) {
		// The URL is stored at once and acted on in the loop. An empty URL stops downloading;
		// otherwise Restart rebuilds the downloader through ReStartDownloadOrSchedule.
		httpTeamRootUrl = httpUrl;

		taskLoop.Queue(new RunAction() {
			@Override
			public void run() throws Exception {
				if(StringUtils.isEmpty(httpTeamRootUrl)) {
					StopDownload();
				} else {
					Restart();
				}
			}
		});
	}

	@Override
	public void stateChanged(StateChangedEvent arg) {
		// Check free disk space
		boolean lb_CanStarLDownload = true;
		boolean lb_StopAllDownloads = false;
		final String ls_Path = syncRootPath;
		try{
			// If the query fails, the defaults (may start, no stop) leave downloads as they are.
			final long ll_CurrentFreeSpace = FileUtils.getAvailableBytes(ls_Path);
			lb_CanStarLDownload = (ll_CurrentFreeSpace > MI_DISKSPACE_UP_LIMIT);
			lb_StopAllDownloads = (ll_CurrentFreeSpace < MI_DISKSPACE_DOWN_LIMIT);
		} catch(Exception ex) {
			log.error("Could not get available disk space'"+ls_Path+"'. Exception: " + ex.getMessage(), ex);
		}
		final boolean lb_CanStarLDownload_1 = lb_CanStarLDownload;
		final boolean lb_StopAllDownloads_1 = lb_StopAllDownloads;

		taskLoop.Queue(new RunAction() {
			@Override public void run() {

				if( mb_Disposed || downloader == null)
					return;

				Map<String, SyncTask> lm_Tasks = getTasks();

				for( Map.Entry<String, SyncTask> entry: lm_Tasks.entrySet() ) {
					final String lk_Key = entry.getKey();
					final SyncTask lk_Task = entry.getValue();
					final String lk_Hash = lk_Task.TorrentInfoHash64;
					try {
						final DownloadState lk_DownloadState = downloader.GetState(lk_Hash);
						// A null state means the downloader does not know this hash; a
						// TorrentNotFoundException from it is logged at info level below.
						if( lk_DownloadState == null) continue;

						SyncTaskState lk_State = getStates().get(lk_Key);
						final SyncErrors lk_LastError = lk_State.LastError;

						if( lk_LastError == SyncErrors.AddToTorrentFailed )
							continue;

						if( lk_LastError == SyncErrors.FirewallOrNatNotOpen) {
							final Long ll_LastBytes = bytesDownloadedToCheck.get(lk_Key);
							// Example: a baseline of 0 bytes and a current count of 4096 bytes
							// show that traffic gets through, so FirewallOrNatNotOpen is cleared.
							if(ll_LastBytes != null && ll_LastBytes < lk_DownloadState.getDownloadedBytes()) {
								lk_State.LastError = SyncErrors.None;
								SetState(lk_Key, lk_State);
								WriteSyncLogMessage(8003, "Synchronization of task '" + lk_Key + "' has been resumed.", 20);
							}
						}

						if( lk_State.IsSynchronized()) continue;

						// A completed download is restarted regardless of free space.
						if( lk_State.LastError == SyncErrors.NotEnoughDiskSpace && (lb_CanStarLDownload_1 || lk_DownloadState.getCompleted()) ) {
							downloader.Start(lk_Task.TorrentInfoHash64);
							log.trace("Started torrent: enough disk space - " + lk_Task.TorrentInfoHash64);
							lk_State.LastError = SyncErrors.None;
							lk_State.LastErrorText = null;
							SetState(lk_Key, lk_State);
							if( lk_State.LastError != SyncErrors.FirewallOrNatNotOpen) {
								final String ls_Message = "Synchronization of task '" + lk_Key + "' has been resumed.";
								WriteSyncLogMessage(8003, ls_Message, 20);
							}
						}

						if( (lk_State.LastError == SyncErrors.None || lk_State.LastError == SyncErrors.FirewallOrNatNotOpen)
								&& lb_StopAllDownloads_1 && !lk_DownloadState.getCompleted() ) {

							downloader.Stop(lk_Task.TorrentInfoHash64);
							log.trace("Stopped torrent: not enough disk space - " + lk_Task.TorrentInfoHash64);
							lk_State.LastError = SyncErrors.NotEnoughDiskSpace;
							lk_State.LastErrorText = null;
							SetState(lk_Key, lk_State);
							final String ls_Message = "Synchronization of task '" + lk_Key + "' stopped: Not enough disk space.";
							WriteSyncLogMessage(8002, ls_Message, 30);
							continue;
						}

						// Only the first failure report changes the state, because HasError is
						// true afterwards, so the message is written once.
						if( lk_DownloadState.getFailed() && !lk_State.HasError()) {
							lk_State.LastError = SyncErrors.TorrentStopped;
							lk_State.LastErrorText = null;
							final String ls_Err = (lk_DownloadState.getMessage()!=null) ? lk_DownloadState.getMessage(): "An unknown torrent error occured.";
							SetState(lk_Key, lk_State);
							final String ls_Message = "Synchronization of task '" + lk_Key + "' stopped: " + ls_Err;
							WriteSyncLogMessage(8002, ls_Message, 30);
							continue;
						}

						if( !lk_DownloadState.getCompleted() ) continue;

						DateTime lt_Now = new DateTime(DateTimeZone.UTC);
						// A sync time less than 20 seconds ahead counts as now. Example: 10
						// seconds ahead means the copy happens now; 5 minutes ahead arms the timer
						// and sets stage WaitForAppointment once.
						if( lk_Task.MinSyncTimeUtc.getMillis() > lt_Now.plusSeconds(20).getMillis()) {
							// Task sync time is in the future
							ScheduleEventToCopyCompletedTorrent(lk_Task.MinSyncTimeUtc);
							if( lk_State.Stage != SyncStage.WaitForAppointment) {
								lk_State.LastErrorText = null;
								lk_State.LastError = SyncErrors.None;
								lk_State.Stage = SyncStage.WaitForAppointment;
								lk_State.LastStepChangeTimeUtc = lt_Now;

								log.debug("Changed sync task '"+lk_Task.TorrentInfoHash64+"' state to '"+lk_State.Stage.toString()+"'");
								SetState(lk_Key, lk_State);
							}
							continue;
						}

						try {
							CopyTorrentDirToTarget(lk_Task);

							lk_State.LastErrorText = null;
							lk_State.LastError = SyncErrors.None;
							lk_State.Stage = SyncStage.Synchronized;
							lk_State.LastStepChangeTimeUtc = lt_Now;
							log.debug("Changed sync task '"+lk_Task.TorrentInfoHash64+"' state to '"+lk_State.Stage.toString()+"'");
							SetState(lk_Key, lk_State);

							// Posted only after the Synchronized state has been stored.
							EventBus.post(new SyncTaskCompletedEvent(lk_Key, lk_Task));

							final String ls_Message = "Synchronization of task '" + lk_Key + "' completed.";
							WriteSyncLogMessage(8001, ls_Message, 20);
						} catch(Exception ex) {
							// Retried after 20 minutes. Stage Synchronizing marks the destination
							// as partial for RemoveOldTargetFolders.
							ScheduleEventToCopyCompletedTorrent(lt_Now.plusMinutes(20));

							lk_State.LastErrorText = ex.getMessage();
							lk_State.LastError = SyncErrors.CopyFailed;
							lk_State.Stage = SyncStage.Synchronizing;
							log.trace("Changed sync task '"+lk_Task.TorrentInfoHash64+"' state to '"+lk_State.Stage.toString()+"'");
							lk_State.LastStepChangeTimeUtc = lt_Now;

							SetState(lk_Key, lk_State);
							final String ls_Message = "Synchronization of task '" + lk_Key + "' could not be completed: Failed to copy files to target directory.";
							WriteSyncLogMessage(8001, ls_Message, 30);
						}
					} catch(TorrentNotFoundException ex) {
						log.info("Exception sync folder (is Ok during startup): " + ex.getMessage(), ex);
					} catch(Exception ex) {
						log.error("Exception sync folder: " + ex.getMessage(), ex);
					}
				}
				// While free space is at or below 200 MiB, the check runs again every 5 minutes,
				// since no downloader event may come.
				if( !lb_CanStarLDownload_1 )
					ScheduleEventToCopyCompletedTorrent(new DateTime(DateTimeZone.UTC).plusMinutes(5));
			}
		});
	}
}
