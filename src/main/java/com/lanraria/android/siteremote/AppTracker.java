/*
 * Tracks whether each named application is running, updated from Started and Stopped events that
 * arrive through onStatusEvent, and tells registered listeners after every change. The status map
 * and the listener list each have their own lock. A change is written under the map lock, which is
 * released before listeners are called under the list lock, so the two locks are never held
 * together. An application enters the map on its first mention, either by addApp or by an event.
 */
package com.lanraria.android.siteremote;

import com.lanraria.android.events.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppTracker {
	
	private final Map<String, Status> appStatus = new HashMap<String, Status>(2);
	private final List<AppStatusListener> listeners = new ArrayList<AppStatusListener>(2);
	
	/**
	 * The view wraps the live map, so it shows later changes and is read without taking the map
	 * lock.
	 */
	public Map<String, Status> getApps() {
		return Collections.unmodifiableMap(appStatus);
	}
	
	public void addApp(String appName) {
		synchronized(appStatus) {
			if (!appStatus.containsKey(appName)) {
				//Registers the app; its running state is set by later start and stop events.
				getAppStatus(appName);
			}
		}
	}
	
	@Subscribe
	public void onStatusEvent(AppTrackerEvent event) {
		if (event.event == AppTrackerEvent.AppActivityEvent.Started) {
			appStarted(event.applicationName);
		} 
		if (event.event == AppTrackerEvent.AppActivityEvent.Stopped) {
			appStopped(event.applicationName);
		}
	}

	public void addListener(AppStatusListener listener) {
		synchronized(listeners) {
			listeners.add(listener);
		}
	}
	
	public void removeListener(AppStatusListener appStatusListener) {
		synchronized(listeners) {
			listeners.remove(appStatusListener);
		}
	}
	
	private void appStarted(String name) {
		synchronized(appStatus) {
			Status status = getAppStatus(name);
			status.running = true;
		}
		// A listener must not add or remove listeners from inside its callback, because the list
		// is being iterated under this lock.
		synchronized(listeners) {
			for (AppStatusListener listener : listeners) {
				listener.onStarted(name);
			}
		}
	}
	
	private void appStopped(String name) {
		synchronized(appStatus) {
			Status status = getAppStatus(name);
			status.running = false;
		}
		synchronized(listeners) {
			for (AppStatusListener listener : listeners) {
				listener.onStopped(name);
			}
		}	
	}
	
	/**
	 * Callers must hold the appStatus lock, since this method takes none. A newly created Status
	 * starts with running false.
	 */
	private Status getAppStatus(String name) {
		Status status = appStatus.get(name);
		if (status == null) {
			status = new Status();
			appStatus.put(name, status);
		}
		return status;
	}

	public void close() {
		
	}

	public interface AppStatusListener {

		public void onStarted(String name);
		public void onStopped(String name);
	}

	public class Status {
		
		boolean running;

		public boolean getRunning() {
			return running;
		}
	}
}
