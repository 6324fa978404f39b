/*
 * Carries a finished sync task to script listeners under the name SyncTaskCompleted. getParams
 * gives them the sync name, the destination directory and the minimum sync time, in that order.
 */
package com.lanraria.siteremote.filesync;

import com.lanraria.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class SyncTaskCompletedEvent extends JavaScriptEventObject
{

	private static final long serialVersionUID = -2165249588508842772L;
	SyncTask task;
	String syncName;
	/**
	 * 
	 * @param syncName - name of torrent task
	 * @param task 
	 */
	public SyncTaskCompletedEvent(String syncName, SyncTask task)
	{
		super(task);
		this.task = task;
		this.syncName = syncName;		
	}
	
	@Override
	public List<Object> getParams()
	{
		List<Object> ret = new ArrayList<Object>(3);
		ret.add(this.syncName);
		ret.add(task.DestinationDir);
		// MinSyncTimeUtc must be set, since getMillis is called on it to give epoch milliseconds.
		ret.add(task.MinSyncTimeUtc.getMillis());
		return ret;
	}
	
	public String getSyncName()
	{
		return this.syncName;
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

}
