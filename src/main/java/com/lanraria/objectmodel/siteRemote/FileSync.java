package com.lanraria.objectmodel.siteRemote;

import com.google.inject.Inject;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.filesync.SyncTaskState;

/**
 * The state of a file-sync task, as the file-sync component keeps it on the blackboard under
 * "CtS.ContentManagement.FolderSync.<task>".
 */
@RPCInterface("siteRemote.fileSync")
public class FileSync {
	private final BlackboardInterface ctsBoard;

	@Inject
	public FileSync(BlackboardManagerInterface blackboardManager) {
		ctsBoard = blackboardManager.Get("CtS.ContentManagement.FolderSync.");
	}

	private SyncTaskState getState(String taskName) {
		return ctsBoard.GetNValue(taskName);
	}

	/** The task's SyncStage name, or null for an unknown task. */
	public String getStage(String taskName) {
		SyncTaskState state = getState(taskName);
		return state == null ? null : String.valueOf(state.Stage);
	}

	public boolean isSynchronized(String taskName) {
		SyncTaskState state = getState(taskName);
		return state != null && state.IsSynchronized();
	}

	/** The last error's text, or null when the task has none. */
	public String getLastError(String taskName) {
		SyncTaskState state = getState(taskName);
		return state == null || !state.HasError() ? null : state.LastErrorText;
	}
}
