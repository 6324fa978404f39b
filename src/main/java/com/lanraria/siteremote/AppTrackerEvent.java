/*
 * Immutable message naming an application and whether it started or stopped, consumed by
 * AppTracker.onStatusEvent.
 */
package com.lanraria.siteremote;

public class AppTrackerEvent {
	public enum AppActivityEvent
	{
		Started, Stopped
	}
	
	public final String applicationName;
	public final AppActivityEvent event;

	public AppTrackerEvent(String applicationName, AppActivityEvent event) {
		this.applicationName = applicationName;
		this.event = event;
	}	
}
