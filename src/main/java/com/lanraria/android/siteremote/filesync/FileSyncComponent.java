package com.lanraria.android.siteremote.filesync;

import android.os.Build;
import android.os.SystemClock;
import android.util.Log;

import com.lanraria.android.events.EventBus;
import com.lanraria.android.siteremote.EnvironmentDescription;
import com.lanraria.android.siteremote.FileHelper;
import com.lanraria.android.siteremote.blackboard.BlackboardChangeType;
import com.lanraria.android.siteremote.blackboard.BlackboardException;
import com.lanraria.android.siteremote.blackboard.BlackboardPair;
import com.lanraria.android.siteremote.blackboard.Expirable;
import com.lanraria.android.siteremote.blackboard.IBlackboard;
import com.lanraria.android.siteremote.blackboard.IBlackboardManager;
import com.lanraria.android.siteremote.blackboard.IBlackboardManager.BlackboardChangeHandler;
import com.lanraria.android.siteremote.blackboard.Ref;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.a.a.e;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/** Synchronizes folder contents described by sync tasks on the blackboard. */
public class FileSyncComponent implements StateChangedListener {

    /**
     * Lifetime of two years (730 days) given to every entry this class writes: the SyncRootFolder
     * setting, each SyncTaskState and the Active flag. Because each SetState rewrites the whole
     * entry, every state update also renews this lifetime.
     */
    private static final Duration ExpirationAge = Duration.standardDays(365 * 2);

    /**
     * One year; passed only to CmpNSetItem, together with ExpirationAge, when the Active flag is
     * published.
     */
    private static final Duration ExpirationDiff = Duration.standardDays(365 * 1);
    private static final String LOG_FACILITY = "FileSync";
    /**
     * Free-space thresholds in bytes: more than 209,715,200 counts as enough to resume a stopped
     * download, and less than 104,857,600 counts as low and stops unfinished downloads. Between
     * the two neither flag is set, so a running task keeps running and a stopped one stays
     * stopped.
     */
    private static final int MI_DISKSPACE_UP_LIMIT = 200 * (1024 * 1024); // 200 MB
    private static final int MI_DISKSPACE_DOWN_LIMIT = 100 * (1024 * 1024); // 100 MB
    /**
     * Machine identifier handed unchanged to every SyncDownloader this class creates.
     */
    String machineGuid;
    /**
     * Downloaded byte count per group name, recorded when a task is added to the downloader.
     * stateChanged compares the current count with it to clear FirewallOrNatNotOpen once bytes
     * arrive. It is cleared whenever the downloader is replaced.
     */
    Map<String, Long> bytesDownloadedToCheck;
    IDownloader downloader;
    String httpTeamRootUrl;
    /**
     * Tasks already handed to the current downloader, keyed by group name. Each reconcile compares
     * it with the blackboard to find tasks whose hash changed and tasks that were removed. It is
     * emptied when a new downloader is created so that every task is added again.
     */
    Map<String, SyncTask> knownFolderToTask;
    /**
     * Single loop that runs init, reconciles, state handling and downloader calls one after
     * another.
     */
    TaskLoop taskLoop;
    TorrentClientStateManager stateManager;
    String syncRootPath;
    IBlackboardManager blackboardManager;

    /**
     * Client-to-server board holding one SyncTaskState per group name; stCBoard holds the matching
     * SyncTask entries under the server-to-client prefix.
     */
    private IBlackboard ctSBoard;
    private IBlackboardManager.BlackboardChangeHandler taskBlackboardChangedHandler;
    private final boolean FirewallIsOpen = true;
    private final Duration RetryPauseOnFailedDelete = Duration.standardSeconds(1);

    /**
     * Expands the path templates found in tasks; init also registers the resolved sync root as one
     * of its variables.
     */
    private EnvironmentDescription mk_Environment;
    /**
     * Set by any failing setup step in init; it decides which change handler gets registered and
     * the value of the Active flag.
     */
    private boolean mb_Failed;
    private ScheduledThreadPoolExecutor scheduler;
    /**
     * The one pending scheduled wake-up, if any. nextSyncRun is its due time and starts at
     * Long.MAX_VALUE, so the first request in ScheduleEventToCopyCompletedTorrent is always
     * earlier and always gets scheduled.
     */
    private ScheduledFuture<?> syncEvent;
    private DateTime nextSyncRun = new DateTime(Long.MAX_VALUE);
    IBlackboard stCBoard;
    /**
     * Set first thing in close; queued actions test it on entry so that they do nothing after
     * disposal.
     */
    boolean mb_Disposed = false;


    /**
     * Does no setup itself. It only creates the loop and queues init on it, so every other field
     * stays null until that action has run.
     */
    public FileSyncComponent(final IBlackboardManager aoBlackboardManager,
            final ScheduledThreadPoolExecutor aoScheduler,
            final EnvironmentDescription ak_Environment,
            final String as_TeamRootUrl,
            final String as_MachineGuid) {
        super();

        taskLoop = new TaskLoop("File sync task loop");

        taskLoop.Queue(new RunAction() {

            @Override
            public void run() {
                init(aoBlackboardManager, aoScheduler, ak_Environment, as_TeamRootUrl, as_MachineGuid);
            }

        });

    }

    /**
     * Runs on the task loop. Setup happens in a fixed order: identifiers and caches, blackboard
     * handles, peer id, sync root, downloader, then the Active flag and the change handler. A
     * failing step sets mb_Failed, and later steps check it.
     */
    final void init(final IBlackboardManager aoBlackboardManager, final ScheduledThreadPoolExecutor aoScheduler,
            final EnvironmentDescription ak_Environment,
            final String as_TeamRootUrl,
            final String as_MachineGuid) {
        httpTeamRootUrl = as_TeamRootUrl;
        machineGuid = as_MachineGuid;
        knownFolderToTask = new HashMap<String, SyncTask>();
        bytesDownloadedToCheck = new HashMap<String, Long>();

        mb_Failed = false;

        blackboardManager = aoBlackboardManager;

        // Tasks are read from the StC prefix and states are written under the CtS prefix. Both
        // handles stay open until close.
        stCBoard = blackboardManager.Get("StC.ContentManagement.FolderSync.");
        ctSBoard = blackboardManager.Get("CtS.ContentManagement.FolderSync.");

        // The state manager wraps the torrent board and is shared with every downloader created
        // later.
        stateManager = new TorrentClientStateManager(blackboardManager.Get("CtS.TorrentManager.Torrents."));

        // peer id: "MO-" followed by device specific values
        final StringBuilder oTmpPeerId = new StringBuilder();
        // Mixing the wall-clock time with the uptime in milliseconds makes the id differ from one
        // start to the next, even on the same device.
        oTmpPeerId.append("MO-");
        oTmpPeerId.append(android.os.Build.MANUFACTURER).append("_").append(android.os.Build.SERIAL)
        .append(DateTime.now().getMillis()).append("_").append(SystemClock.elapsedRealtime());
        // On failure init returns here, before any change handler is registered and before
        // mk_Environment and scheduler are assigned.
        try {
            blackboardManager.Set("CtS.TorrentManager.PeerId", oTmpPeerId.toString());
        } catch (final BlackboardException e1) {
            Log.w("SiteRemote Client", "Failed to start file sync component. Ex: " + e1.getMessage());
            return;
        }

        mk_Environment = ak_Environment;
        scheduler = aoScheduler;

        final IBlackboard oCtSContentMgmt = aoBlackboardManager.Get("CtS.ContentManagement.");
        try {
            final Ref<Expirable> oEx = new Ref<Expirable>();
            // A stored root folder is used only when the entry exists and its value is not null;
            // otherwise the default is computed and stored.
            if (oCtSContentMgmt.TryGet("SyncRootFolder", oEx) && oEx.get().Value != null) {
                syncRootPath = (String) oEx.get().Value;
                // Renews the entry once it is within 30 days of expiring. For example, an entry
                // expiring in 20 days gives a value 10 days in the past, which is less than now,
                // so it is rewritten with a fresh two-year lifetime. An entry expiring in 60 days
                // is left alone.
                if (oEx.get().ExpirationTime.minusDays(30).getMillis() < DateTime.now().getMillis()) {
                    oCtSContentMgmt.Set("SyncRootFolder", syncRootPath, ExpirationAge);
                }
            } else {
                syncRootPath = GetDefaultSyncRootFolder();
                oCtSContentMgmt.Set("SyncRootFolder", syncRootPath, ExpirationAge);
            }
        } catch (final BlackboardException e1) {
            e1.printStackTrace();
            Log.i(LOG_FACILITY, " Failed saving 'SyncRootFolder' info. Ex: " + e1.getMessage(), e1);
            mb_Failed = true;
        } finally {
            // The content-management handle is only needed for this lookup and is closed whether
            // or not the lookup failed.
            oCtSContentMgmt.Close();
        }

        if (!mb_Failed) {
            // The normalized and expanded root is published as the SyncRootFolder variable of the
            // environment that later expands task paths in getTasks.
            syncRootPath = mk_Environment.ExpandPath(FileHelper.normalizePath(syncRootPath));
            mk_Environment.AddVariable("SyncRootFolder", syncRootPath);

            // A missing root is created together with its parents; if mkdirs reports failure,
            // setup is marked as failed.
            final File syncRoot = new File(syncRootPath);
            if (!syncRoot.exists()) {
                if (!syncRoot.mkdirs()) {
                    Log.i(LOG_FACILITY, "Failed to create sync-directory");
                    mb_Failed = true;
                }
            }
        }

        // Passing true tells CreateDownloader not to clear the caches or add the listener; init
        // adds the listener itself at the end of the success branch.
        try {
            if (!mb_Failed) {
                // we need to do this synchronously to be able to proceed in a valid state
                CreateDownloader(true);
            }

            // Publishes whether setup succeeded (true only when mb_Failed is false) under
            // CtS.ContentManagement.Active. If this call throws, setup also counts as failed.
            aoBlackboardManager.CmpNSetItem("CtS.ContentManagement.Active", !mb_Failed, ExpirationAge,
                    ExpirationDiff);
        } catch (final Exception e) {
            e.printStackTrace();
            mb_Failed = true;
        }

        // Failed setup: task additions and removals are answered only by writing
        // ServiceNotAvailable states. The immediate call below covers tasks that were already on
        // the board before the handler was registered.
        if (mb_Failed) {
            taskBlackboardChangedHandler = new BlackboardChangeHandler() {

                @Override
                public void onChanged(final IBlackboard aoBlackboard, final BlackboardChangeType aoChangeType,
                        final String as_key, final Expirable aoOldValue,
                        final Expirable aoNewValue) {
                    OnTaskChangeSetError(aoBlackboard, aoChangeType, as_key, aoOldValue, aoNewValue);

                }
            };

            aoBlackboardManager.AddChangeHandler("StC.ContentManagement.FolderSync.",
                    EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify), taskBlackboardChangedHandler);

            // mark the current tasks as failed right away
            OnTaskChangeSetError(stCBoard, BlackboardChangeType.AddOrModify, "", null, null);
        } else {
            // Successful setup: every task addition, change or removal queues a full reconcile
            // through OnTaskChange.
            taskBlackboardChangedHandler = new BlackboardChangeHandler() {

                @Override
                public void onChanged(final IBlackboard aoBlackboard, final BlackboardChangeType aoChangeType,
                        final String as_key, final Expirable aoOldValue,
                        final Expirable aoNewValue) {
                    OnTaskChange(aoBlackboard, aoChangeType, as_key, aoOldValue, aoNewValue);

                }
            };

            aoBlackboardManager.AddChangeHandler("StC.ContentManagement.FolderSync.",
                    EnumSet.of(BlackboardChangeType.Remove, BlackboardChangeType.AddOrModify),
                    taskBlackboardChangedHandler);

            // Cleanup is queued on the task loop; a failure while queuing is only printed and does
            // not undo setup. Afterwards the component is added as a listener so that downloader
            // state changes reach stateChanged.
            try {
                RemoveOldTargetFolders();
            } catch (final Exception e) {
                e.printStackTrace();
            }

            // listen for downloader state changes
            downloader.addStateChangedListener(this);
        }
    }

    /**
     * Order matters: the disposed flag is set first so that queued and scheduled actions return
     * early, then the pending wake-up is cancelled, the downloader is closed on the loop, the loop
     * is closed and finally the blackboard handles are released.
     */
    public void close() {

        mb_Disposed = true;

        Log.i(LOG_FACILITY, "disposing...");

        if (scheduler != null) {

            if (syncEvent != null) {
                // cancel(false) does not interrupt a wake-up that is already running; it only
                // prevents one that has not started.
                syncEvent.cancel(false);
                syncEvent = null;

            }
            scheduler = null;
        }

        if (downloader != null) {
            try {
                // The downloader is closed by an action on the task loop, the same loop where the
                // other downloader calls run. Any exception is printed and the reference is
                // cleared anyway.
                taskLoop.QueueWait(new RunAction() {

                    @Override
                    public void run() {

                        downloader.close();
                    }
                });
            } catch (final Exception e) {
                e.printStackTrace();
            }
            downloader = null;
        }

        if (taskLoop != null) {
            taskLoop.close();
        }
        taskLoop = null;

        if (blackboardManager != null) {
            // The change handler is removed before the boards are closed, so later blackboard
            // changes no longer queue work for this component.
            blackboardManager.RemoveChangeHandler(taskBlackboardChangedHandler);
            if (stCBoard != null) {
                stCBoard.Close();
            }
            stCBoard = null;
            if (ctSBoard != null) {
                ctSBoard.Close();
            }
            ctSBoard = null;
            stateManager.close();
            blackboardManager = null;
        }

        Log.i(LOG_FACILITY, "disposed.");

    }

    /**
     * Replaces the current downloader on the task loop: the old one is closed and a new
     * SyncDownloader is built over the same root, URL, state manager and loop. With init false,
     * the task caches are emptied and the listener is added again so that every task is re-added
     * to the new instance.
     */
    private void CreateDownloader(boolean init) throws Exception {
        if (mb_Disposed)
            return;

        taskLoop.QueueWait(new RunAction() {

            @Override
            public void run() {
                if (mb_Disposed)
                    return;

                // Closing the previous instance first keeps only one downloader alive.
                if (downloader != null) {
                    downloader.close();
                }

                downloader = new SyncDownloader(syncRootPath, httpTeamRootUrl, stateManager,
                        machineGuid, blackboardManager, taskLoop);
                Log.i("FileSyncComponent", " Using http-downloader.");

                if (!init) {
                    // a new downloader has to get all tasks again
                    knownFolderToTask.clear();
                    // Baselines belong to the old downloader's byte counts, so they are dropped
                    // together with the known tasks.
                    bytesDownloadedToCheck.clear();
                    downloader.addStateChangedListener(FileSyncComponent.this);
                }
                // Queues a full reconcile (OnTaskChange ignores its arguments), so it runs after
                // this action finishes, not inside it.
                OnTaskChange(stCBoard, BlackboardChangeType.AddOrModify, "", null, null);
            }

        });

    }

    /**
     * Default root used when no SyncRootFolder is stored; the template is expanded through the
     * environment.
     */
    private String GetDefaultSyncRootFolder() {
        return mk_Environment.ExpandPath("$(LanraRiaData)/SiteRemote/Sync");
    }

    /**
     * Copies the downloaded content of a completed task to its destination directory.
     */
    final void CopyTorrentDirToTarget(final SyncTask ak_Task) throws IOException {
        // The destination is emptied before copying, so files missing from the download do not
        // survive from an earlier sync.
        if (ak_Task == null) {
            throw new IllegalArgumentException("ak_Task");
        }
        final File destDir = new File(ak_Task.DestinationDir);

        if (destDir.exists() && destDir.isDirectory()) {
            if (!FileHelper.removeDirectory(destDir)) {
                throw new IOException("Could not remove the directory '" + ak_Task.DestinationDir + "'");
            }
            Log.v(LOG_FACILITY, "Deleted the directory '" + ak_Task.DestinationDir + "'");
        }

        // A plain file at the destination path is deleted so that the directory can be created by
        // the copy.
        if (destDir.exists() && destDir.isFile()) {
            destDir.delete();
            Log.v(LOG_FACILITY, "Deleted the file '" + ak_Task.DestinationDir + "'");
        }

        // Copies from the task's download directory, which getTasks has already expanded, into the
        // destination.
        FileHelper.copyDirectory(new File(ak_Task.TorrentTask.DownloadDir), destDir);

        Log.i(LOG_FACILITY, String.format("Torrent: %s. Copy from '%s' to '%s'.",
                ak_Task.TorrentInfoHash64, ak_Task.TorrentTask.DownloadDir,
                ak_Task.DestinationDir));
    }

    /**
     * Tries to remove the directory up to 10 times, pausing RetryPauseOnFailedDelete (1 s) after
     * each failure. The tenth failure throws before sleeping, so a directory that never goes away
     * costs 9 s of sleeping on the calling thread. An interrupt during a pause propagates as
     * InterruptedException.
     */
    final void DeleteDirectory(final String as_Path) throws IOException, InterruptedException {
        final File theDir = new File(as_Path);

        // try up to 10 times
        int loop_cnt = 0;
        do {
            loop_cnt++;

            if (FileHelper.removeDirectory(theDir)) {
                break;
            }

            if (loop_cnt == 10) {
                throw new IOException("Could not remove the directory");
            }

            Thread.sleep(RetryPauseOnFailedDelete.getMillis());

        } while (true);
    }

    /**
     * Removes from the old download directory every file whose content differs in the new torrent.
     * For each old file, the first new file that e.b pairs with it by path is compared by Length
     * and MD5, and the old file is deleted if either differs. Old files with no pair are left in
     * place. The loop cost grows with old count times new count.
     */
    final void DeleteChangedFiles(final TorrentTask ak_OldTask, final TorrentTask ak_NewTask) {
        if (ak_OldTask == null) {
            throw new IllegalArgumentException("oldTask is null.");
        }

        if (ak_NewTask == null) {
            throw new IllegalArgumentException("newTask is null.");
        }

        for (final TorrentFile oOldFile : ak_OldTask.GetTorrent().Files) {

            for (TorrentFile oNewFile : ak_NewTask.GetTorrent().Files) {
                if (e.b(oOldFile.Path, oNewFile.Path)) {

                    if (!(oOldFile.Length.equals(oNewFile.Length) && Arrays.equals(oOldFile.MD5,
                            oNewFile.MD5))) {
                        // remove old file, since the content has been changed
                        new File(ak_OldTask.DownloadDir, oOldFile.Path).delete();
                    }

                    break;
                }
            }
        }

    }

    /**
     * Writes to the shared client log under the given event id. The ids used here are 8000
     * (started), 8001 (completed, not started or copy failed), 8002 (could not start or stopped),
     * 8003 (resumed) and 8004 (stopped).
     */
    final void WriteSyncLogMessage(final int ai_EventID, final String as_Text, final int ai_Level) {
        com.lanraria.android.util.Log.print(ai_Level, "SiteRemote Client",
                ai_EventID, as_Text, null);
    }

    /**
     * Deletes the state entry for a group name from the CtS board.
     */
    final void RemoveState(final String as_Name) {
        if (as_Name == null) {
            throw new IllegalArgumentException("as_Name");
        }
        ctSBoard.Remove(as_Name);
    }

    /**
     * Writes the whole state object under the group name, with a fresh two-year lifetime each
     * time.
     */
    final void SetState(final String as_Name, final SyncTaskState ak_State) {
        if (ak_State == null) {
            throw new IllegalArgumentException("ak_State");
        }
        ctSBoard.Set(as_Name, ak_State, ExpirationAge);

    }

    /**
     * Returns a new map of every state entry on the CtS board. An entry that cannot be cast is
     * logged and skipped, and any failure while enumerating returns whatever was collected so far,
     * which may be empty. The method never throws.
     */
    final Map<String, SyncTaskState> getStates() {
        final Map<String, SyncTaskState> oResult = new HashMap<String, SyncTaskState>();

        try {
            for (final BlackboardPair oItem : ctSBoard.FindAll("*")) {
                try {
                    oResult.put(oItem.Key, (SyncTaskState) oItem.Value.Value);
                } catch (final Exception e) {
                    Log.e(LOG_FACILITY, "Exception getting state: " + e.getMessage(), e);
                }
            }
        } catch (final Throwable e) {
            Log.e(LOG_FACILITY, "Exception getting states: " + e.getMessage(), e);
        }

        return oResult;
    }

    /**
     * Reads every task from the StC board and expands and normalizes its paths in place. If
     * preparing a task fails, an AddToTorrent stage state with AddToTorrentFailed is written and
     * the task is still put into the result by the finally block. Later steps find such tasks
     * through that error value and skip them. A task whose value cannot be cast is logged and left
     * out of the result.
     */
    final Map<String, SyncTask> getTasks() {
        final Map<String, SyncTask> oResult = new HashMap<String, SyncTask>();

        try {

            for (final BlackboardPair oItem : stCBoard.FindAll("*")) {
                final String os_groupName = oItem.Key;
                try {
                    final SyncTask oTask = (SyncTask) oItem.Value.Value;
                    try {
                        // The download directory is expanded before the file paths are normalized,
                        // so later path joins use the resolved directory.
                        oTask.TorrentTask.DownloadDir = mk_Environment.ExpandPath(oTask.TorrentTask.DownloadDir);

                        for (TorrentFile oFile : oTask.TorrentTask.GetTorrent().Files) {
                            oFile.Path = FileHelper.normalizePath(oFile.Path);
                        }

                        // Both directories are expanded before the check below, so templates that
                        // resolve to the same place are caught.
                        oTask.DestinationDir = mk_Environment.ExpandPath(oTask.DestinationDir);
                        if (e.b(oTask.DestinationDir, oTask.TorrentTask.DownloadDir)) {
                            throw new Exception("Download and destination directories are the same.");
                        }
                    } catch (final Exception e) {
                        // add file sync error to state
                        final DateTime oNow = DateTime.now();
                        final SyncTaskState oState = new SyncTaskState(oTask.TorrentInfoHash64, oNow, SyncStage.AddToTorrent, oNow);
                        oState.LastErrorText = e.getMessage();
                        oState.LastError = SyncErrors.AddToTorrentFailed;
                        // The error state is written before the exception is rethrown, so the
                        // failure is visible on the CtS board even though this entry's exception
                        // stops at the outer catch.
                        SetState(os_groupName, oState);
                        WriteSyncLogMessage(8002,
                                "Synchronization of task '" + os_groupName + "' could not be started: " + e.getMessage(), 30);
                        throw e;
                    } finally {
                        oResult.put(os_groupName, oTask);
                    }
                } catch (final Exception e) {
                    Log.e(LOG_FACILITY, "Exception getting task: " + e.getMessage(), e);
                }
            }
        } catch (final BlackboardException e) {
            e.printStackTrace();
        }

        return oResult;
    }

    /**
     * Ignores all of its arguments; every change, whatever key it concerns, leads to a full
     * reconcile queued on the task loop.
     */
    final void OnTaskChange(final IBlackboard ak_Sender, final BlackboardChangeType ak_ChangeType, final String as_Key,
            final Expirable ak_Old,
            final Expirable ak_New) {

        Log.v(LOG_FACILITY, "tasks changed event");
        SyncTaskList(null);
    }

    /**
     * Used only when init failed. On the task loop it first drops states whose task no longer
     * exists. It then gives every task a state with ServiceNotAvailable and no error text, keeping
     * the existing Stage, or Downloading for new states, and logs event 8001 for each task.
     */
    final void OnTaskChangeSetError(final IBlackboard ak_Sender, final BlackboardChangeType ak_ChangeType, final String as_Key,
            final Expirable ak_Old,
            final Expirable ak_New) {

        taskLoop.Queue(new RunAction() {

            @Override
            public void run() {
                try {
                    final Map<String, SyncTask> oTasks = getTasks();
                    final Map<String, SyncTaskState> oStates = getStates();

                    // Remove all states without corresponding tasks
                    final String[] oStateKeys = new String[oStates.size()];
                    // Iterates over a copied key array, because entries are removed from oStates
                    // inside the loop.
                    for (final String os_key : oStates.keySet().toArray(oStateKeys)) {

                        if (!oTasks.containsKey(os_key)) {
                            RemoveState(os_key);
                            oStates.remove(os_key);
                        }
                    }

                    for (final Map.Entry<String, SyncTask> oItem : oTasks.entrySet()) {
                        final String os_groupName = oItem.getKey();
                        try {
                            SyncTaskState oState = oStates.get(os_groupName);
                            if (oState == null) {
                                // add new state
                                final DateTime oNow = DateTime.now();
                                oState = new SyncTaskState(oItem.getValue().TorrentInfoHash64, oNow, SyncStage.Downloading, oNow);
                            }

                            oState.LastErrorText = null;
                            oState.LastError = SyncErrors.ServiceNotAvailable;
                            SetState(os_groupName, oState);
                            oStates.put(os_groupName, oState);
                            WriteSyncLogMessage(
                                    8001,
                                    "Synchronization of task '"
                                            + os_groupName
                                            +
                                            "' not started. The synchronization component has not been initialized correctly.",
                                    20);
                        } catch (final Exception e) {
                            Log.e(LOG_FACILITY, "Failed to set the failed state:" + e.getMessage(), e);
                        }
                    }
                } catch (final Exception e) {
                    Log.e("LOG_FACILITY", "Exception in OnTaskChangeSetError:" + e.getMessage(), e);
                }
            }

        });

    }

    /**
     * Queued once after a successful init. For each running task whose stored stage is still
     * Synchronizing, which is the stage set when a copy to the destination failed, it deletes the
     * destination path.
     */
    private void RemoveOldTargetFolders() {

        taskLoop.Queue(new RunAction() {

            @Override
            public void run() {
                try {

                    // the values of tasks and states may not be synchronised at this point.

                    final Map<String, SyncTaskState> oStates = getStates();

                    final Map<String, SyncTask> oTasks = getTasks();
                    for (final Map.Entry<String, SyncTask> oItem : oTasks.entrySet()) {
                        if (oItem.getValue().getState() == SyncState.Running) {
                            // ignore paused tasks

                            final String os_groupName = oItem.getKey();
                            final SyncTask oTask = oItem.getValue();
                            try {
                                final SyncTaskState oState = oStates.get(os_groupName);

                                if (oState != null) {
                                    if (oState.Stage == SyncStage.Synchronizing) {
                                        final File oTargetFolder = new File(oTask.DestinationDir);
                                        if (oTargetFolder.exists()) {
                                            oTargetFolder.delete();
                                            Log.v("FileSync", "Deleted the folder/file '" + oTask.DestinationDir + "'");
                                        }
                                    }
                                }
                            } catch (final Exception e) {
                                Log.e(LOG_FACILITY, "failed to delete old target folder. " + e.getMessage(), e);
                            }
                        }
                    }
                } catch (final BlackboardException e) {
                    e.printStackTrace();
                    Log.e(LOG_FACILITY, "RemoveOldTargetFolders - exception: " + e.getMessage(), e);
                }
            }
        });

    }

    /**
     * The state argument is not used. The reconcile is queued on the task loop so that it never
     * overlaps other actions.
     */
    private void SyncTaskList(final Object state) {
        if (mb_Disposed)
            return;

        taskLoop.Queue(new RunAction() {

            @Override
            public void run() {
                syncTaskListNow();
            }

        });

    }

    /**
     * Reconciles blackboard tasks with the downloader in six passes. It drops states whose hash
     * changed, creates Downloading states for new tasks, adds new or changed tasks to the
     * downloader, removes tasks that have left the board, drops orphaned states and starts or
     * stops each download. A failure in the first two passes is wrapped and caught at the end,
     * which skips the rest of the run; later passes handle failures per task.
     */
    private void syncTaskListNow() {
        if (mb_Disposed)
            return;

        try {
            final Map<String, SyncTask> oTasks;
            Map<String, SyncTaskState> oStates;
            try {
                oTasks = getTasks();
                oStates = getStates();

                // Remove states of changed tasks
                final String[] oStateKeys = new String[oStates.size()];
                for (final String os_key : oStates.keySet().toArray(oStateKeys)) {
                    final SyncTask oTask = oTasks.get(os_key);
                    if (oTask != null) {
                        // Hashes are compared ignoring case. A differing hash means the task
                        // content changed, so its old state is discarded and recreated below as
                        // Downloading.
                        if (!oStates.get(os_key).TorrentInfoHash64.equalsIgnoreCase(oTask.TorrentInfoHash64)) {
                            RemoveState(os_key);
                            // Reloading after a removal makes oStates lack the key, so the next
                            // pass creates a fresh state for it; the loop keeps using the copied
                            // key array.
                            oStates = getStates();
                        }
                    }
                }
            } catch (final Exception e) {
                throw new Exception("Failed to check changed folder content: " + e.getMessage(), e);
            }

            // create new states
            try {
                for (final String groupName : oTasks.keySet()) {
                    if (!oStates.containsKey(groupName)) {
                        try {
                            // add new state
                            final DateTime oNow = DateTime.now();
                            final SyncTaskState oNewState = new SyncTaskState(oTasks.get(groupName).TorrentInfoHash64, oNow,
                                    SyncStage.Downloading, oNow);
                            SetState(groupName, oNewState);
                            oStates.put(groupName, oNewState);
                        } catch (final Exception e) {
                            Log.e(LOG_FACILITY, "SyncTaskList: : Exception adding new task state: " + e.getMessage(), e);
                        }
                    }
                }
            } catch (final Exception e) {
                throw new Exception("Failed to create state for new tasks: " + e.getMessage(), e);
            }

            // check existing tasks
            for (final Map.Entry<String, SyncTask> oItem : oTasks.entrySet()) {
                final SyncTask oTaskFromList = oItem.getValue();
                final String as_groupName = oItem.getKey();

                try {
                    final SyncTaskState oState = oStates.get(as_groupName);
                    // A task is already in the downloader exactly when it is in knownFolderToTask,
                    // since entries are recorded there before each add and cleared with each new
                    // downloader.
                    SyncTask oExistingTask = knownFolderToTask.get(as_groupName);

                    boolean b_IsAddedTorrentTask = (oExistingTask != null);

                    if (b_IsAddedTorrentTask && !oExistingTask.TorrentInfoHash64.equalsIgnoreCase(oTaskFromList.TorrentInfoHash64)) {
                        // We remove the old version of the task to add the updated one later on.
                        try {
                            // A torrent that the downloader no longer knows is not treated as an
                            // error, so the update continues.
                            downloader.Remove(oExistingTask.TorrentInfoHash64);
                        } catch (final TorrentNotFoundException e) {
                            Log.i("SyncTaskList: ", "Could not remove torrent (not found)");
                        }
                        // Only files whose size or checksum changed are deleted, so the re-added
                        // torrent keeps the unchanged files already on disk.
                        DeleteChangedFiles(oExistingTask.TorrentTask, oTaskFromList.TorrentTask);
                        Log.i("FileSync", "SyncTaskList: : changed content of '" + as_groupName + "'. Path: '"
                                + oTaskFromList.TorrentTask.DownloadDir + "' - removed from the torrent manager.");
                        b_IsAddedTorrentTask = false;
                    }

                    // Recorded before the add below, so a task whose add throws is still known and
                    // is not retried on later runs unless its hash changes.
                    knownFolderToTask.put(as_groupName, oTaskFromList);

                    // start downloading if the task has changed or has not yet been added
                    if (!b_IsAddedTorrentTask && oState.LastError != SyncErrors.AddToTorrentFailed) {

                        // The second argument is the group name or an empty string, depending on
                        // e.e applied to the group name with a backslash.
                        downloader.Add(oTaskFromList.TorrentTask, e.e(as_groupName, "\\") ? as_groupName : "");

                        final DownloadState torrentState = downloader.GetState(oTaskFromList.TorrentInfoHash64);
                        // Baseline for the firewall check in stateChanged; when the downloader has
                        // no state yet, it is 0.
                        bytesDownloadedToCheck.put(as_groupName, torrentState == null ? 0L : torrentState.getDownloadedBytes());

                        Log.i("FileSync", "SyncTaskList: : added task '"
                                + oTaskFromList.TorrentInfoHash64
                                + "'. Path: '"
                                + oTaskFromList.TorrentTask.DownloadDir
                                + "' to the torrent manager.");
                        // A successful add clears any earlier error except AddToTorrentFailed,
                        // which never reaches this point.
                        oState.LastError = SyncErrors.None;

                        if (oState.Stage == SyncStage.AddToTorrent) {
                            // this is a new task
                            oState.Stage = SyncStage.Downloading;
                            oState.LastStepChangeTimeUtc = DateTime.now();
                            oState.LastErrorText = null;

                            Log.i("FileSync", "SyncTaskList: : Changed sync task '" + oTaskFromList.TorrentInfoHash64
                                    + "' state to '" + oState.Stage.toString() + "'");
                        }

                        oState.IsSynchronized();

                        SetState(as_groupName, oState);
                        oStates.put(as_groupName, oState);

                        // Event 8000 is logged only for tasks that still need content, not for
                        // ones already synchronized.
                        if (oState.LastError == SyncErrors.None && !oState.IsSynchronized()) {

                            WriteSyncLogMessage(
                                    8000,
                                    "Synchronization of task '"
                                            + as_groupName
                                            + "' started.",
                                    20);
                        } else if (oState.LastError == SyncErrors.FirewallOrNatNotOpen) {
                            WriteSyncLogMessage(
                                    8002,
                                    "Synchronization of task '"
                                            + as_groupName
                                            +
                                            "' could not be started because the firewall or NAT is not open for torrent traffic.",
                                    30);
                        }
                    }
                } catch (final Exception e) {
                    // Any failure while handling this task replaces its state with AddToTorrent
                    // and AddToTorrentFailed. The start/stop pass and stateChanged then skip the
                    // task.
                    Log.e("FileSync", "SyncTaskList: : Exception adding new task to the torrent manager: " + e.getMessage(), e);
                    // add file sync error to state
                    final DateTime oNow = DateTime.now();
                    final SyncTaskState oState = new SyncTaskState(oTasks.get(as_groupName).TorrentInfoHash64, oNow,
                            SyncStage.AddToTorrent, oNow);
                    oState.LastErrorText = e.getMessage();
                    oState.LastError = SyncErrors.AddToTorrentFailed;
                    SetState(as_groupName, oState);
                    oStates.put(as_groupName, oState);

                    WriteSyncLogMessage(
                            8002,
                            "Synchronization of task '" + as_groupName + "' could not be started: " + e.getMessage(),
                            30);
                }
            }

            // Remove torrents and download directories of tasks that no longer exist
            final String[] oKnownKeys = new String[knownFolderToTask.size()];
            // Iterates over a copied key array, because entries are removed from knownFolderToTask
            // inside the loop.
            for (final String as_groupName : knownFolderToTask.keySet().toArray(oKnownKeys)) {
                if (!oTasks.containsKey(as_groupName)) {
                    // match tasks from last refresh with tasks in blackboard to filter out old tasks that were removed
                    final SyncTask oTask = knownFolderToTask.remove(as_groupName);
                    // Tasks that failed to be added are only forgotten; the downloader and the
                    // disk are left untouched for them. Other removed tasks lose their byte
                    // baseline, their torrent and their download directory.
                    final SyncTaskState oExistingState = oStates.get(as_groupName);

                    // tasks that failed to be added are skipped
                    if (oExistingState == null || oExistingState.LastError != SyncErrors.AddToTorrentFailed) {

                        bytesDownloadedToCheck.remove(as_groupName);

                        try {
                            downloader.Remove(oTask.TorrentInfoHash64);
                            WriteSyncLogMessage(
                                    8004,
                                    "Synchronization of task '"
                                            + as_groupName
                                            + "' stopped.",
                                    20);

                            // May block the task loop for up to about 9 s of retries; a failure
                            // here is logged together with a failed Remove.
                            DeleteDirectory(oTask.TorrentTask.DownloadDir);

                            Log.i("FileSync", "SyncTaskList: : Removed download directory '"
                                    + oTask.TorrentTask.DownloadDir + "'");
                        } catch (final Exception e) {
                            Log.e("FileSync", "SyncTaskList: : Exception removing torrent '" + as_groupName
                                    + "' from the manager: " + e.getMessage(), e);
                        }
                    }
                }
            }

            // Remove all states without corresponding tasks
            final String[] oStateKeys2 = new String[oStates.size()];
            // Runs after the removal pass, so states of removed tasks go away even when their
            // cleanup failed.
            for (final String os_key : oStates.keySet().toArray(oStateKeys2)) {

                if (!oTasks.containsKey(os_key)) {
                    RemoveState(os_key);
                    oStates.remove(os_key);
                }
            }

            // start or stop the downloads as requested by the tasks
            for (final Map.Entry<String, SyncTask> oStateItem : oTasks.entrySet()) {
                final String as_groupName = oStateItem.getKey();
                final SyncTask oTask = oStateItem.getValue();

                // Tasks that could not be added are not in the downloader, so they are not started
                // or stopped.
                final SyncTaskState taskState = oStates.get(as_groupName);
                if (taskState != null && taskState.LastError == SyncErrors.AddToTorrentFailed) {
                    continue;
                }
                final String as_TorrentHash = oTask.TorrentInfoHash64;

                try {
                    // Any exception from Get, Start or Stop marks the task TorrentStartStopFailed
                    // and keeps its message, then states are reloaded so later entries see the
                    // stored value.
                    downloader.Get(as_TorrentHash);
                    if (oTask.TorrentTask.IsRunning) {
                        downloader.Start(as_TorrentHash);
                        Log.i("FileSync", "SyncTaskList: " + String.format(
                                ": Started torrent (%s), Hash = %s: ", as_groupName,
                                as_TorrentHash));
                    } else {
                        downloader.Stop(as_TorrentHash);
                        Log.i("FileSync", "SyncTaskList: " + String.format(
                                ": Stopped torrent (%s), Hash = %s: ", as_groupName,
                                as_TorrentHash));
                    }
                } catch (final Exception e) {
                    Log.e("FileSync",
                            "SyncTaskList: "
                                    + String.format(
                                            ": Exception %s torrent (%s), Hash = %s: ",
                                            oTask.TorrentTask.IsRunning ? "starting" : "stopping",
                                            as_groupName, as_TorrentHash)
                                    + e.getMessage(), e);
                    final SyncTaskState oState = oStates.get(as_groupName);
                    oState.LastErrorText = e.getMessage();
                    oState.LastError = SyncErrors.TorrentStartStopFailed;
                    SetState(as_groupName, oState);
                    oStates = getStates();
                }
            }
        } catch (final Exception ex) {
            // Aborting errors from the first two passes end up here; the rest of this run is
            // skipped until the next reconcile.
            Log.w("FileSync", "SyncTaskList: : Exception:" + ex.getMessage(), ex);
        }
    }

    /**
     * Keeps only the earliest pending wake-up. If one is pending at or before the requested time,
     * the request is ignored; otherwise the pending one is cancelled and a new one is scheduled.
     * For example, with a wake-up pending in 5 minutes, a request for 20 minutes is dropped while
     * a request for 1 minute replaces it.
     */
    final void ScheduleEventToCopyCompletedTorrent(final DateTime ak_SyncTime) {
        if (nextSyncRun.getMillis() <= ak_SyncTime.getMillis()
                && (syncEvent != null && !syncEvent.isDone())) {
            return;
        }

        if (syncEvent != null && !syncEvent.isDone()) {
            syncEvent.cancel(false);
        }

        // The delay below may be zero or negative when the requested time has already passed; the
        // executor then runs the wake-up as soon as it can.
        nextSyncRun = ak_SyncTime;

        // the scheduler expects a delay, not a point in time
        syncEvent = scheduler.schedule(new Runnable() {

            // The wake-up reuses stateChanged with a null event; the event argument is never read.
            @Override
            public void run() {
                stateChanged(null);
            }
        }, nextSyncRun.getMillis() - DateTime.now().getMillis(), TimeUnit.MILLISECONDS);
    }

    /**
     * Measures free disk space on the calling thread and queues the per-task handling on the task
     * loop with the two flags. For each task that the downloader knows and that was added
     * successfully, it checks, in order, for resuming after firewall, resuming and stopping on
     * disk space, downloader failure and completion.
     */
    @Override
    public void stateChanged(final StateChangedEvent ak_Event) {

        boolean mb_IsDiskSpaceOk = false;
        boolean mb_IsDiskSpaceLow = false;

        String loc = "";
        try {
            loc = syncRootPath;

            final long availableFilesystemBytes = FileHelper.getDiskFreeSpace(loc);
            mb_IsDiskSpaceOk = availableFilesystemBytes > MI_DISKSPACE_UP_LIMIT;
            mb_IsDiskSpaceLow = availableFilesystemBytes < MI_DISKSPACE_DOWN_LIMIT;
        } catch (final Exception e) {
            // If free space cannot be read, space counts as sufficient, so nothing is stopped and
            // no five-minute recheck is scheduled.
            Log.wtf(LOG_FACILITY, "could not get available disk space'" + loc + "'. Exception: " + e.getMessage(), e);
            mb_IsDiskSpaceOk = true;
            mb_IsDiskSpaceLow = false;
        }

        // Final copies are needed to use the flags inside the queued action.
        final boolean mb_IsDiskSpaceOkS = mb_IsDiskSpaceOk;
        final boolean mb_IsDiskSpaceLowS = mb_IsDiskSpaceLow;

        taskLoop.Queue(new RunAction() {

            @Override
            public void run() {
                if (mb_Disposed)
                    return;

                // Tasks are re-read from the board on the loop, so this pass sees the current list
                // rather than the one from the triggering event.
                for (final Map.Entry<String, SyncTask> oTaskItem : getTasks().entrySet()) {
                    final String os_GroupName = oTaskItem.getKey();
                    final SyncTask oTask = oTaskItem.getValue();
                    final String os_TorrentHash = oTask.TorrentInfoHash64;
                    try {
                        final DownloadState oState = downloader.GetState(os_TorrentHash);

                        // A task whose downloader state is null is skipped; a
                        // TorrentNotFoundException is caught further down.
                        if (oState != null) {

                            // The state is re-read for every task, so changes made earlier in this
                            // pass are already visible.
                            final SyncTaskState syncManagementState = getStates().get(os_GroupName);

                            // tasks that could not be added to the downloader are left alone
                            if (syncManagementState.LastError != SyncErrors.AddToTorrentFailed) {

                                if (syncManagementState.LastError == SyncErrors.FirewallOrNatNotOpen) {

                                    // The error is cleared only when the downloaded bytes grew
                                    // past the baseline stored when the task was added. For
                                    // example, a baseline of 0 and 4096 bytes now gives None and
                                    // event 8003. The baseline itself is not updated here.
                                    Long oOldDownloadedBytes = bytesDownloadedToCheck.get(os_GroupName);

                                    if (oOldDownloadedBytes != null) {
                                        if (oOldDownloadedBytes < oState.getDownloadedBytes()) {
                                            syncManagementState.LastError = SyncErrors.None;
                                            SetState(os_GroupName, syncManagementState);
                                            WriteSyncLogMessage(
                                                    8003,
                                                    "Synchronization of task '"
                                                            + os_GroupName
                                                            + "' has been resumed.",
                                                    20);

                                        }
                                    }
                                }

                                // Tasks already synchronized skip disk-space, failure and copy
                                // handling.
                                if (!syncManagementState.IsSynchronized()) {

                                    // Start the download again if the disk space is sufficient again
                                    if (syncManagementState.LastError == SyncErrors.NotEnoughDiskSpace &&
                                            (mb_IsDiskSpaceOkS || oState.getCompleted())) {
                                        // Reached only for a task stopped for lack of space when
                                        // space is above the upper limit or the download is
                                        // already complete.
                                        downloader.Start(oTask.TorrentInfoHash64);
                                        Log.v("FileSync", "Started torrent: enough disk space - "
                                                + oTask.TorrentInfoHash64);

                                        syncManagementState.LastError = SyncErrors.None;
                                        syncManagementState.LastErrorText = null;
                                        SetState(os_GroupName, syncManagementState);
                                        if (syncManagementState.LastError != SyncErrors.FirewallOrNatNotOpen) {
                                            WriteSyncLogMessage(
                                                    8003,
                                                    "Synchronization of task '"
                                                            + os_GroupName
                                                            + "' has been resumed.",
                                                    20);
                                        }
                                    }

                                    // Stops a task with no error or with FirewallOrNatNotOpen when
                                    // space is below the lower limit and the download is
                                    // unfinished. Completed downloads are never stopped for space,
                                    // since they need no more data.
                                    if ((syncManagementState.LastError == SyncErrors.None || syncManagementState.LastError == SyncErrors.FirewallOrNatNotOpen) &&
                                            (mb_IsDiskSpaceLowS && !oState.getCompleted())) {
                                        // stop the download shortly before actually running out of disk space
                                        downloader.Stop(oTask.TorrentInfoHash64);
                                        Log.v("FileSync", "Stopped torrent: not enough disk space - "
                                                + oTask.TorrentInfoHash64);

                                        syncManagementState.LastError = SyncErrors.NotEnoughDiskSpace;
                                        syncManagementState.LastErrorText = null;
                                        SetState(os_GroupName, syncManagementState);
                                        WriteSyncLogMessage(
                                                8002,
                                                "Synchronization of task '"
                                                        + os_GroupName
                                                        +
                                                        "' stopped: Not enough disk space.",
                                                30);

                                    }

                                    else if (oState.getFailed() && !syncManagementState.HasError()) {
                                        // avoid overwriting an existing reason for failure
                                        syncManagementState.LastError = SyncErrors.TorrentStopped;
                                        // This branch runs when the downloader reports failure and
                                        // the state has no error yet. A failed download on low
                                        // disk space was already handled by the stop branch above.
                                        syncManagementState.LastErrorText = null;
                                        SetState(os_GroupName, syncManagementState);
                                        WriteSyncLogMessage(
                                                8002,
                                                "Synchronization of task '"
                                                        + os_GroupName
                                                        +
                                                        "' stopped: An unknown torrent error occured.",
                                                30);

                                    } else if (oState.getCompleted()) {

                                        // if completed, copy the downloaded content to the folder the task is synced with

                                        if (oTask.MinSyncTimeUtc.getMillis() > DateTime.now().plusSeconds(20).getMillis()) {

                                            // wait for the appointment before copying

                                            ScheduleEventToCopyCompletedTorrent(oTask.MinSyncTimeUtc);

                                            // Here a completed download's MinSyncTimeUtc is more
                                            // than 20 s ahead, and a wake-up was requested for
                                            // that time. The stage is written only on the first
                                            // pass, so repeated events do not renew
                                            // LastStepChangeTimeUtc. A time 10 s ahead is treated
                                            // as due and goes straight to the copy.
                                            if (syncManagementState.Stage != SyncStage.WaitForAppointment) {

                                                syncManagementState.LastErrorText = null;
                                                syncManagementState.LastError = SyncErrors.None;
                                                syncManagementState.Stage = SyncStage.WaitForAppointment;
                                                syncManagementState.LastStepChangeTimeUtc = DateTime.now();
                                                Log.v("FileSync", "Changed sync task '" + oTask.TorrentInfoHash64
                                                        + "' state to '" + syncManagementState.Stage.toString() + "'");

                                                SetState(os_GroupName, syncManagementState);
                                            }

                                        } else {
                                            try {
                                                // try to copy the result to the target folder. If it fails,
                                                // we notify that the copy step failed.
                                                CopyTorrentDirToTarget(oTask);
                                                // The state moves to Synchronized only after the
                                                // copy succeeded, and it is saved before the
                                                // completion event is posted.
                                                syncManagementState.LastErrorText = null;
                                                syncManagementState.LastError = SyncErrors.None;
                                                syncManagementState.Stage = SyncStage.Synchronized;
                                                syncManagementState.LastStepChangeTimeUtc = DateTime.now();
                                                Log.v("FileSync", "Changed sync task '" + oTask.TorrentInfoHash64
                                                        + "' state to '" + syncManagementState.Stage.toString()
                                                        + "'");

                                                SetState(os_GroupName, syncManagementState);
                                                EventBus.post(new SyncTaskCompletedEvent(os_GroupName, oTask));
                                                WriteSyncLogMessage(
                                                        8001,
                                                        "Synchronization of task '"
                                                                + os_GroupName
                                                                + "' completed.",
                                                        20);

                                            }
                                            catch (final Exception e) {
                                                // retry the copy later
                                                ScheduleEventToCopyCompletedTorrent(DateTime.now()
                                                        .plusMinutes(20));

                                                // A failed copy schedules a retry in 20 minutes and
                                                // leaves the stage at Synchronizing, which
                                                // RemoveOldTargetFolders looks for on the next
                                                // start.
                                                syncManagementState.LastErrorText = e.getMessage();
                                                syncManagementState.LastError = SyncErrors.CopyFailed;
                                                syncManagementState.Stage = SyncStage.Synchronizing;

                                                Log.v("FileSync", "Changed sync task '" + oTask.TorrentInfoHash64
                                                        + "' state to '" + syncManagementState.Stage.toString()
                                                        + "'");

                                                syncManagementState.LastStepChangeTimeUtc = DateTime.now();
                                                SetState(os_GroupName, syncManagementState);
                                                WriteSyncLogMessage(
                                                        8001,
                                                        "Synchronization of task '"
                                                                + os_GroupName
                                                                +
                                                                "' could not be completed: Failed to copy files to target directory.",
                                                        30);
                                            }
                                        }
                                    }
                                }
                            }

                        }

                    } catch (final TorrentNotFoundException e) {
                        // A torrent unknown to the downloader is logged only at info level, and
                        // the loop moves on to the next task.
                        Log.i("FileSync", "Exception sync folder (is Ok during startup): " + e.getMessage(), e);
                    }

                    catch (final Exception e) {
                        Log.e("FileSync", "Exception sync folder: " + e.getMessage(), e);
                    }
                }

                // Whenever space is not above the upper limit, including the band between the two
                // limits, the state is checked again in five minutes, so stopped tasks can resume
                // without a new downloader event.
                if (!mb_IsDiskSpaceOkS) {
                    // check again in 5 minutes
                    ScheduleEventToCopyCompletedTorrent(DateTime.now().plusMinutes(5));
                }

            }
        });

    }
}
