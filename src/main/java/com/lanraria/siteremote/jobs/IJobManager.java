package com.lanraria.siteremote.jobs;

/**
 * Interface for job managers.
 */
public interface IJobManager {

    /**
     * Returns true if job manager has jobs.
     * @return True if job manager has job.
     */
    public boolean HasJob();

    /**
     * Tries to get specified job using it's Id.
     *
     * @param jobId Job Id.
     * @return Job object or null in case job doesn't exist.
     */
    public Job TryGetJob(String jobId);

    /**
     * Tries adding specified job to job manager.
     *
     * @param job Job to add.
     * @return True if operation was successful.
     */
    public Boolean TryAddJob(Job job);

    /**
     * Tries removing specified job from job manager.
     *
     * @param job Job to remove.
     * @return True if operation was successful.
     */
    public Boolean TryRemoveJob(Job job);

    /**
     * Tries removing specified job from job manager.
     *
     * @param jobId Id of job that will be removed.
     * @return True if operation was successful.
     */
    public Boolean TryRemoveJob(String jobId);

    /**
     * Returns set of jobs matching specified name.
     *
     * @param name Job name.
     * @return Matching jobs.
     */
    public Job[] GetJobs(String name);
}
