/*
 * Lifecycle states that jobs set and read through setState and getState.
 */
package com.lanraria.siteremote.jobs;

public enum ExecutionState {
	NotRunning, Running, Paused, Aborted, Completed
}
