/*
 * Keeps jobs in an in-memory list, finds them by idx or by name, and removes them by instance or
 * by idx. SaveJobs runs after each add and after each removal that succeeds, but SaveJobs and
 * LoadJobs have empty bodies, so no job outlives the instance.
 */
package com.lanraria.android.siteremote.jobs;

import java.util.ArrayList;
import java.util.List;

public class DbJobManager implements IJobManager {
	private List<Job> jobs = new ArrayList<Job>();
	
	public DbJobManager() {
		LoadJobs();
	}
	
	/**
	 * Returns the first job whose idx equals the argument, or null when nothing matches. Jobs
	 * without an idx never match, and TryAddJob does not stop two jobs from sharing an idx.
	 */
	public Job TryGetJob(String as_JobIdx) {
		if (as_JobIdx == null)
			throw new IllegalArgumentException("as_JobIdx, Getting jobs without an idx is not supported.");
		
		for(Job job : jobs)
			if (job.hasJobIdx() && as_JobIdx.equals(job.getJobIdx()))
				return job;
		
		return null;
	}

	/**
	 * A null name returns every job. The result is a new array, so callers may remove jobs from
	 * the manager while looping over it.
	 */
	public Job[] GetJobs(String as_Name) {
		List<Job> jobs = new ArrayList<Job>();
		for (Job job : this.jobs) {
			if (as_Name == null || as_Name.equals(job.getName())) {
				jobs.add(job);
			}
		}
		
		Job[] result = new Job[jobs.size()];
		jobs.toArray(result);
		return result;
	}
	
	public Boolean TryAddJob(Job ak_Job) {
		jobs.add(ak_Job);
		SaveJobs();
		return true;
	}
	
	public Boolean TryRemoveJob(Job ak_Job) {
		if (ak_Job == null)
			throw new IllegalArgumentException("ak_Job");
		
		Boolean result = jobs.remove(ak_Job);
		if (result)
			SaveJobs();
		return result;
	}

	public Boolean TryRemoveJob(String as_JobIdx) {
		if (as_JobIdx == null)
			throw new IllegalArgumentException("as_JobIdx, Removing jobs without an idx is not supported.");
		
		// Returning right after the remove ends the for-each before its iterator reads the changed
		// list again. Only the first matching job is removed.
		for(Job job : jobs) {
			if (job.hasJobIdx() && as_JobIdx.equals(job.getJobIdx())) {
				Boolean result = jobs.remove(job); 
				if (result)
					SaveJobs();
				return result;
			}
		}
		
		return false;
	}

	// Jobs are only kept in memory; nothing is loaded or saved.
	
	private void LoadJobs() {
	}
	
	public void SaveJobs() {
	}
	
}
