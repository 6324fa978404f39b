/*
 * Maps job names to new Job instances and can list and test the names it supports.
 */
package com.lanraria.android.siteremote.jobs;

public interface  IJobCreator {
	/*
	 * Get a list of names for all supported jobs.
	 */
	String[] getSupportedJobs();
	
	/*
	 * Determines whether a specific job is supported by this
	 * creator.
	 */
	Boolean isSupported(String jobName);

	/*
	 * Create a new job with the specified name.
	 */
	Job create(String jobName);
}
