/*
 * Stores jobs, looks them up by unique idx or by name, and removes them by instance or by idx;
 * each Try method reports whether it succeeded.
 */
package com.lanraria.android.siteremote.jobs;

public interface IJobManager {

	/*
	 * Get an existing job by it's unique idx.
	 */
	Job TryGetJob(String as_JobIdx);
	
	/*
	 * Get a number of existing jobs by it's name.
	 * Or an empty array if no jobs exists.
	 */
	Job[] GetJobs(String as_JobName);
	
	/*
	 * Add a job.
	 */
	Boolean TryAddJob(Job ak_Job);
	
	/*
	 * Remove a job.
	 */
	Boolean TryRemoveJob(Job ak_Job);
	
	/*
	 * Remove a job.
	 */
	Boolean TryRemoveJob(String as_JobIdx);
	
}
