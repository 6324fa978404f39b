package com.lanraria.siteremote.jobs;

/**
 * Interface for job creators.
 */
public interface IJobCreator {

	/**
	 * Returns list of supported jobs.
	 *
	 * @return List of supported jobs.
	 */
	public String[] getSupportedJobs();

	/**
	 * Creates {@link Job} object for specified jobId.
	 *
	 * @param jobId Job id.
	 * @return {@link Job} object for specified jobId.
	 */
	public Job create(String jobId);

	/**
	 * Returns true, if specified jobId is supported.
	 *
	 * @param jobId Job id.
	 * @return True, if specified jobId is supported.
	 */
	public Boolean isSupported(String jobId);
}
