/*
 * Immutable message naming an application and whether it started or stopped; AppTracker reacts to
 * it in onStatusEvent.
 */
package com.lanraria.android.siteremote;

public class AppTrackerEvent {
	
	public final String applicationName;
	public final AppActivityEvent event;

	public AppTrackerEvent(String applicationName, AppActivityEvent event) {
		this.applicationName = applicationName;
		this.event = event;
	}

	public enum AppActivityEvent {
		Started,
		Stopped
	}
}
