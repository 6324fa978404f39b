package com.lanraria.objectmodel;

import com.google.inject.Inject;
import com.lanraria.json.Deserializer;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.siteremote.blackboard.BlackboardException;
import com.lanraria.siteremote.blackboard.BlackboardInterface;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.BlackboardPair;
import com.lanraria.siteremote.filesync.SyncTaskState;
import com.lanraria.siteremote.sitecaster.SiteCasterCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

@RPCInterface(value = "siteCaster")
public class SiteCaster {
	private BlackboardManagerInterface blackboardManager;
	private BlackboardInterface stcBoard;
	private BlackboardInterface ctsBoard;

	@Inject
	public SiteCaster(BlackboardManagerInterface blackboardManager) {
		this.blackboardManager = blackboardManager;
		stcBoard = blackboardManager.Get("StC.ContentManagement.FolderSync.");
		ctsBoard = blackboardManager.Get("CtS.ContentManagement.FolderSync.");
	}

	/**
	 * Drops "SiteCaster_" and everything from the last underscore on, e.g. "SiteCaster_Lobby_3"
	 * gives "Lobby". If no underscore remains, substring(0, -1) throws
	 * StringIndexOutOfBoundsException.
	 */
	private String GenerateBroadcastName(final String key) {
		String name = key.replace("SiteCaster_", "");
		// Strip the suffix after the last underscore
		return name.substring(0, name.lastIndexOf("_"));
	}

	/**
	 * Checks the blackboard for SiteCaster commands and updates the local
	 * blackboard as necessary.
	 *
	 * @throws BlackboardException
	 */
	private String GetBlackboardCommand(final String key) throws BlackboardException {
		// The local copy is read from the key with every "StC." replaced by "Local.".
		String localKey = key.replace("StC.", "Local.");
		final String rawStcCommand = (String) blackboardManager.GetNValue(key);
		String rawLocalCommand = (String) blackboardManager.GetNValue(localKey);

		SiteCasterCommand stcCommand = null;
		SiteCasterCommand localCommand = null;

		// If the first parse throws, the second is never tried, so both commands stay null.
		try {
			if (rawStcCommand != null) {
				stcCommand = Deserializer.Deserialize(SiteCasterCommand.class, rawStcCommand);
			}

			if (rawLocalCommand != null) {
				localCommand = Deserializer.Deserialize(SiteCasterCommand.class, rawLocalCommand);
			}
		} catch (final Exception e) {
			// A command that cannot be read is treated as missing
		}

		// The local command has the priority
		SiteCasterCommand command = localCommand != null ? localCommand : stcCommand;

		// If we have an stcCommand and a localCommand and they describe
		// different events, we update the local blackboard with the
		// stcCommand
		if (stcCommand != null && localCommand != null && !stcCommand.Id.equals(localCommand.Id)) {
			command = stcCommand;
			// Clearing this forces the overwrite of the local key below.
			rawLocalCommand = null;
		}

		// If we have something on the stc.blackboard, but nothing on our
		// local blackboard, we update our local blackboard
		if (rawStcCommand != null && rawLocalCommand == null) {
			// The raw text is stored as received, not re-serialized.
			blackboardManager.Set(localKey, rawStcCommand);
		}
		// If we have nothing on our stc.blackboard, but something on our
		// local blackboard, we remove the event from our local blackboard
		else if (rawStcCommand == null && rawLocalCommand != null) {
			// Once the server side is gone, the local copy is dropped and nothing is returned,
			// even if it still parses.
			blackboardManager.Remove(localKey);
			return null;
		}

		return command != null && command.Content != null ? command.Content : null;
	}

	@SuppressWarnings("unused")
	@RPCHideMethod
	public void close() {
		stcBoard.Close();
		ctsBoard.Close();
	}

	public String findLatestBroadcast() throws BlackboardException {
		final Iterable<BlackboardPair> pairs = ctsBoard.FindAll("SiteCaster_*");
		// Sorts newest first (descending LastStepChangeTimeUtc), so the loop below returns the
		// most recent synchronized entry.
		final Comparator<BlackboardPair> comparer = new Comparator<BlackboardPair>() {
			@Override
			public int compare(BlackboardPair arg0, BlackboardPair arg1) {
				final SyncTaskState stateX = (SyncTaskState) arg0.Value.Value;
				final SyncTaskState stateY = (SyncTaskState) arg1.Value.Value;
				return stateY.LastStepChangeTimeUtc.compareTo(stateX.LastStepChangeTimeUtc);
			}
		};

		final Iterator<BlackboardPair> it = pairs.iterator();
		final List<BlackboardPair> entries = new ArrayList<BlackboardPair>();

		while (it.hasNext()) {
			final BlackboardPair item = it.next();
			// The comparators cast Value.Value, so entries without a state are left out before
			// sorting.
			if (item.Value.Value != null) {
				entries.add(item);
			}
		}

		Collections.sort(entries, comparer);

		for (final BlackboardPair pair : entries) {
			if (((SyncTaskState) pair.Value.Value).IsSynchronized()) {
				return GenerateBroadcastName(pair.Key);
			}
		}
		// No entry is synchronized, or there are no entries.
		return null;
	}

	public String findLatestPossibleBroadcast() throws BlackboardException {
		final Iterable<BlackboardPair> pairs = ctsBoard.FindAll("SiteCaster_*");
		// Sorts newest first, so items.get(0) has the latest LastStepChangeTimeUtc.
		// Synchronization state is not checked here.
		Comparator<BlackboardPair> comparer = new Comparator<BlackboardPair>() {
			@Override
			public int compare(BlackboardPair arg0, BlackboardPair arg1) {
				final SyncTaskState stateX = (SyncTaskState) arg0.Value.Value;
				final SyncTaskState stateY = (SyncTaskState) arg1.Value.Value;
				return stateY.LastStepChangeTimeUtc.compareTo(stateX.LastStepChangeTimeUtc);
			}
		};

		final Iterator<BlackboardPair> it = pairs.iterator();
		final List<BlackboardPair> items = new ArrayList<BlackboardPair>();
		while (it.hasNext()) {
			final BlackboardPair item = it.next();
			if (item.Value.Value != null) {
				items.add(item);
			}
		}

		Collections.sort(items, comparer);

		if (items.isEmpty()) {
			return null;
		}

		return GenerateBroadcastName(items.get(0).Key);
	}

	/**
	 * Determines whether broadcast playback has been forcefully stopped
	 * through the broadcast status command.
	 *
	 * @return TRUE if the status command says playback is stopped, false
	 *         otherwise or if no status is available.
	 */

	public Boolean isBroadcastPlaybackForcefullyStopped() {
		String status = "";

		try {
			// A missing or unreadable status comes back as null.
			status = GetBlackboardCommand("StC.SiteCaster.Broadcast.Status");
		} catch (final BlackboardException e) {
			return false;
		}

		if (status == null) {
			return false;
		}

		// Only "true" (any case) means playing: "TRUE" gives false, while "false" or "abc" give
		// true.
		return !Boolean.parseBoolean(status);
	}
}
