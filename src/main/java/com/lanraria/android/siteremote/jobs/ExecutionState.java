/*
 * Lifecycle states of a job; JobLoop treats Completed and Aborted as finished.
 */
package com.lanraria.android.siteremote.jobs;

public enum ExecutionState {
	NotRunning,
	Running,
	Paused,
	Aborted,
	Completed;
}
