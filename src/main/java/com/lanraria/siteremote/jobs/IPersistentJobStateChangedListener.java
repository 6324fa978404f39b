package com.lanraria.siteremote.jobs;

/**
 * Callback interface for persistent job manager stateChanged event.
 */
public interface IPersistentJobStateChangedListener {

	/**
	 * Invoked when job state has changed (running, idle, ...)
	 */
	public void stateChanged();
}
