/*
 * Job that answers a request for job results by sending one JobResultCommand per matching job. It
 * matches by job-idx, by job-name, or, when neither argument is given, every stored job except
 * itself. An unknown job-idx ends the run with a JobException. Otherwise the job marks itself
 * completed.
 */
package com.lanraria.siteremote.jobs;

public class JobResultJob extends Job {
    private IJobManager jobManager;
    
    public JobResultJob(IJobManager jobManager) {
        super("JobResult");
        if (jobManager == null)
            throw new IllegalArgumentException("jobManager may not be null for JobResultJob.");
        this.jobManager = jobManager;
    }

    @Override
    protected Boolean RunMethod(ISuspendNextJob suspender) throws JobException, CommandException {
        JobResultCommand jobResult;
        String jobIdx = getArguments().get("job-idx");
        if (jobIdx != null) {
            Job searchResult = jobManager.TryGetJob(jobIdx);
            if (searchResult == null) {
                // Thrown before the job-name branch, so a request with an unknown index and a name
                // sends nothing for the name.
                throw new JobException("JobResult", "Unknown job-idx!", 0, Result.JobException);
            } else {
                jobResult = new JobResultCommand(searchResult);
                connection.sendCommand(jobResult);
            }
        }

        String jobName = getArguments().get("job-name");
        if (jobName != null) {
            for (Job existingJob : jobManager.GetJobs(jobName)) {
                jobResult = new JobResultCommand(existingJob);
                connection.sendCommand(jobResult);
            }
        }

        // With no filter, every stored job is reported; this job is skipped so its own unfinished
        // state is not sent.
        if (jobIdx == null && jobName == null) {
            for (Job existingJob : jobManager.GetJobs(null)) {
                if (existingJob != this) {
                    jobResult = new JobResultCommand(existingJob);
                    connection.sendCommand(jobResult);
                }
            }
        }

        // Integer.MAX_VALUE serves as the progress value for a finished run.
        setProgress(Integer.MAX_VALUE);
        setState(ExecutionState.Completed);
        return true;
    }

}
