package com.lanraria.siteremote.jobs;

import org.joda.time.Duration;

/**
 * Interface which can be used by job implementations
 * to suspend next job.
 */
public interface ISuspendNextJob {

	/**
	 * Suspend next job for specified duration
	 * @param duration Duration of the suspension.
	 */
	public void suspend(Duration duration);
}
