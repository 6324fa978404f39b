/*
 * Carries a finished sync task as a script-facing event named SyncTaskCompleted, keeping the task
 * both as the event source and as a typed field for getParams.
 */
package com.lanraria.android.siteremote.filesync;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class SyncTaskCompletedEvent extends JavaScriptEventObject
{
	public SyncTaskCompletedEvent(String syncName, SyncTask source)
	{
		super(source);
		task = source;
		this.syncName = syncName;
	}

	private static final long serialVersionUID = -2165249588508842772L;

	SyncTask task;
	
	String syncName;

	public String getSyncName()
	{
		return syncName;
	}

	public SyncTask getSyncTask()
	{
		return task;
	}

	@Override
	public String getName()
	{
		return "SyncTaskCompleted";
	}

	@Override
	public List<Object> getParams()
	{
		// Parameter order is fixed: sync name, destination directory, then the minimum sync time
		// as epoch milliseconds.
		ArrayList<Object> list = new ArrayList<Object>(3);
		list.add(syncName);
		list.add(task.DestinationDir);
		list.add(task.MinSyncTimeUtc.getMillis());
		return list;
	}

}
