/*
 * Keeps a running flag for each application, fed by AppTrackerEvent messages that arrive at
 * onStatusEvent, and passes each start or stop on to registered AppStatusListener objects. An
 * entry is created the first time its name appears, whether through addApp or an event, and the
 * order in which names were first seen is kept alongside the map. The appStatus lock guards both
 * the map and the ordered name list, and a separate lock guards the listener list.
 */
package com.lanraria.siteremote;

import com.lanraria.events.Subscribe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppTracker{
	public class Status
	{
		private boolean running;
		public boolean getRunning() { return running; }
	}
	
	public interface AppStatusListener
	{
		void onStarted(String applicationName);
		void onStopped(String applicationName);
	}
	
	private final Map<String, Status> appStatus = new HashMap<String, Status>(2);
	private final List<AppStatusListener> listeners = new ArrayList<AppStatusListener>(2);
	private final List<String> appNamesOrdered = new ArrayList<String>(2);

	/**
	 * The flag is updated and its lock released before any listener is called. Listeners then run
	 * under the listeners lock, in the order they were added.
	 */
	private void appStarted(String applicationName) {
		synchronized (appStatus) {
			getAppStatus(applicationName).running = true;
		}
		synchronized (listeners) {
			for (AppStatusListener listener : listeners)
				listener.onStarted(applicationName);
		}
	}

	private void appStopped(String applicationName) {
		synchronized (appStatus) {
			getAppStatus(applicationName).running = false;
		}
		synchronized (listeners) {
			for (AppStatusListener listener : listeners)
				listener.onStopped(applicationName);
		}
	}
	
	/**
	 * Caution: !!! NO LOCKING DONE in this method
	 */
	private Status getAppStatus(String applicationName) {
		// A missing entry is created here and its name appended to appNamesOrdered, so every
		// caller must already hold the appStatus lock.
		Status s = appStatus.get(applicationName);
		if (s == null) {
			s = new Status();
			appStatus.put(applicationName, s);
			appNamesOrdered.add(applicationName);
		}
		return s;
	}

	public void addApp(String uniqueName) {
		synchronized (appStatus) {
			if (!appStatus.containsKey(uniqueName))
				getAppStatus(uniqueName);
		}
	}

	public void addListener(AppStatusListener listener) {
		synchronized (listeners) {
			listeners.add(listener);
		}
	}
	
	public String[] getAppNamesOrdered() {
		synchronized (appStatus) {
			return appNamesOrdered.toArray(new String[0]);
		}		
	}

	/**
	 * The returned view is backed by the live map, so later starts and stops show through it.
	 */
	public Map<String, Status> getApps() {
		synchronized (appStatus) {
			return Collections.unmodifiableMap(appStatus);
		}
	}

	@Subscribe
	public void onStatusEvent(AppTrackerEvent status) {
		if (status.event == AppTrackerEvent.AppActivityEvent.Started)
			appStarted(status.applicationName);
		if (status.event == AppTrackerEvent.AppActivityEvent.Stopped)
			appStopped(status.applicationName);
	}

	public void removeListener(AppStatusListener listener) {
		synchronized (listeners) {
			listeners.remove(listener);
		}
	}

	public void close() {
	}
}
