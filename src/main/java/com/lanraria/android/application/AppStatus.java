/*
 * Tracks which apps have started, without duplicates, and broadcasts app lifecycle changes on the
 * EventBus. Start and stop update the shared list under one lock, then post both an AppEvent and
 * an AppTrackerEvent. Idle notices only post an event, with no list change. dispose stops every
 * listed app in turn.
 */
package com.lanraria.android.application;

import com.lanraria.android.events.AppEvent;
import com.lanraria.android.events.AppEventType;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.json.rpc.RPCHideMethod;
import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.siteremote.AppTrackerEvent;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("appStatus")
public class AppStatus {
	private List<String> startedApps;
	private Object syncRoot;
	
	public AppStatus() {
		syncRoot = new Object();
		startedApps = new ArrayList<String> ();
	}
	
	@RPCHideMethod
	public void dispose() {
		synchronized (syncRoot) {
			// Each stopped call removes index 0, so the loop ends once the list is empty; the lock
			// is reentrant, so stopped can take it again.
			while (!startedApps.isEmpty()) {
				this.stopped(startedApps.get(0));
			}
		}
	}
	
	public void started(String appName) {
		synchronized (syncRoot) {
			// A repeated start for a listed name returns early, so no duplicate events are posted.
			if (startedApps.contains(appName))
				return;		
			startedApps.add(appName);
		}
		// Events are posted after the lock is released, so listeners do not run under it.
		EventBus.post(new AppEvent(AppEventType.AppStarted, appName));
		EventBus.post(new AppTrackerEvent(appName, AppTrackerEvent.AppActivityEvent.Started));
	}

	public void stopped(String appName) {
		synchronized (syncRoot) {
			// Stopping an unlisted name does nothing.
			if (!startedApps.contains(appName))
				return;

			startedApps.remove(appName);
		}
		EventBus.post(new AppEvent(AppEventType.AppClosed, appName));
		EventBus.post(new AppTrackerEvent(appName, AppTrackerEvent.AppActivityEvent.Stopped));
	}
	
	public void idle(String appName) {
		EventBus.post(new AppEvent(AppEventType.AppIdle, appName));
	}

	public void idleResumed(String appName) {
		EventBus.post(new AppEvent(AppEventType.AppIdleResumed, appName));
	}
}
