/*
 * A job that resends stored job results on request: by job-idx, by job-name, or for all stored
 * jobs when neither argument is given.
 */
package com.lanraria.android.siteremote.jobs;

public class JobResultJob extends Job {

	private IJobManager jobManager;

	public JobResultJob(IJobManager jobManager) {
		super("JobResult");
		if (jobManager == null)
			throw new IllegalArgumentException("jobManager may not be null for JobResultJob.");
		this.jobManager = jobManager;
	}

	@Override
	protected Boolean RunMethod() throws JobException {
		// An unknown idx fails the job. When job-idx and job-name are both given, both sets of
		// results are sent.
		String jobIdx = getArguments().get("job-idx");
		if (jobIdx != null) {
			Job j = jobManager.TryGetJob(jobIdx);
			if (j == null)
				throw new JobException("JobResult", "Unknown job-idx!", 0, Result.JobException);
			
			JobResultCommand cmd = new JobResultCommand(j);
			connection.sendCommand(cmd);
		}
		
		String jobName = getArguments().get("job-name");
		if (jobName != null) {
			Job[] jobs = jobManager.GetJobs(jobName);
			for (Job j : jobs) {
				JobResultCommand cmd = new JobResultCommand(j);
				connection.sendCommand(cmd);
			}
		}

		// Neither a name nor an idx has been set: get all jobs.
		if (jobIdx == null && jobName == null) {
			// The stored list can include this job while it runs, which is why the check below
			// skips it.
			for (Job j : jobManager.GetJobs(null)) {
				// Ignore myself.
				if (j == this)
					continue;

				JobResultCommand cmd = new JobResultCommand(j);
				connection.sendCommand(cmd);
			}
		}
		
		setProgress(Integer.MAX_VALUE);
		setState(ExecutionState.Completed);
		
		return true;
	}
}
