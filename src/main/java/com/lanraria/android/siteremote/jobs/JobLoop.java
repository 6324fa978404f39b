/*
 * Runs the client's job cycle on its own thread. Each pass sends the status, resends results of
 * finished stored jobs and asks the server for the next job. It then builds that job through the
 * IJobCreator, stores it, runs it and reports its result. The job is dropped from storage once the
 * result command completes. Start and Stop control the thread through a ManualResetEvent. The loop
 * ends when the event is set, the connection closes, no job description comes back, or a
 * CommandException is thrown.
 */
package com.lanraria.android.siteremote.jobs;

import android.util.Log;

import com.lanraria.android.siteremote.ManualResetEvent;
import com.lanraria.android.siteremote.ServerLoginManager;
import com.lanraria.android.siteremote.StatusHandler;

public class JobLoop {
	private ManualResetEvent stopEvent;
	private ICommandConnection commandConnection;
	private IJobManager jobStorage;
	private IJobCreator jobCreator;
	private ServerLoginManager serverLoginManager;
	Thread thread;
	private StatusHandler statusHandler;

	public JobLoop(
		ICommandConnection commandConnection,
		IJobManager jobStorage,
		IJobCreator jobCreator,
		ServerLoginManager serverLoginManager,
		StatusHandler statusHandler) {
			this.stopEvent = new ManualResetEvent(false);
			this.commandConnection = commandConnection;
			this.jobStorage = jobStorage;
			this.jobCreator = jobCreator;
			this.statusHandler = statusHandler;
			this.serverLoginManager = serverLoginManager;
	}

	public void Loop() {
		try {
			String[] supportedJobs = jobCreator.getSupportedJobs();
			// stopEvent.WaitOne(1) serves both as the pause between passes and as the stop check.
			// The loop also ends once the connection is closed.
			while ((stopEvent == null || !stopEvent.WaitOne(1)) && commandConnection.isOpen()) {
				Log.d("SiteRemote Client", "Loop: send status");
				statusHandler.sendStatus();
				// Send back the results of completed tasks.
				Log.d("SiteRemote Client", "Loop: send completed");
				SendCompletedJobResults();
				// Get the next job.
				Log.d("SiteRemote Client", "Loop: send next");
				// supportedJobs is cleared after the first pass, so the list of job names is sent
				// only with the first request.
				NextJobCommand nextJob = new NextJobCommand(supportedJobs, serverLoginManager);
				commandConnection.sendCommand(nextJob);
				NextJobCommand.JobDescription description = nextJob.getJobDescription();

				if (description == null) {
					Log.d("SiteRemote Client", "Loop: No more jobs, break the loop");
					break;
				}
				Log.d("SiteRemote Client", String.format("Loop: job required '%1$s'", description.Name));
				// Create new job
				Job job = jobCreator.create(description.Name);
				if (job != null) {
					// The idx, arguments and connection are set before the job is stored and run,
					// because jobs send their own commands through the connection.
					job.setJobIdx(description.JobIdx);
					job.setArguments(description.Arguments);
					job.setConnection(commandConnection);
					// Add it to the job storage.
					Boolean result = true;
					// Jobs without an idx are run but never stored, so their results are neither
					// sent nor retried.
					if (jobStorage != null && job.hasJobIdx()) {
						result = jobStorage.TryAddJob(job);
					}
					if (result) {
						String JobName = job.getArguments().get("JobName");
						if (JobName != null)
						{
							String UserName = job.getArguments().get("UserName");
							if (UserName != null)
								Log.i("SiteRemote Client", String.format("[Jobs] Job: '%s' by User: '%s' received", JobName, UserName));
							else
								Log.i("SiteRemote Client", String.format("[Jobs] Job: '%s' received", JobName));
						}
						
						// Run the job.
						job.Run();
						// The result is only reported while the connection is open.
						if (commandConnection.isOpen()) {
							
							// Get the current state.
							ExecutionState jeState = job.getState();
							
							// Send the result.
							if (job.hasJobIdx()) {
								JobResultCommand jobResult = new JobResultCommand(job);
								commandConnection.sendCommand(jobResult);
								// An unconfirmed result leaves the job in storage, so
								// SendCompletedJobResults resends it on a later pass. The continue
								// skips the clearing at the end of the loop, so supportedJobs is
								// cleared here as well.
								if (!jobResult.hasToBeRemoved()) {
									// Result was not confirmed; keep the job in the storage.
									supportedJobs = null;
									continue;
								}
							}
							
							// Job has been sent back to the server.
							// Now remove it from the storage.
							if ((jeState == ExecutionState.Completed || jeState == ExecutionState.Aborted) && jobStorage != null && job.hasJobIdx())
							{
								// Only Completed or Aborted jobs are dropped; Paused or
								// still-Running jobs stay stored.
								jobStorage.TryRemoveJob(job);
							}
						}
					} else {
						// When adding fails, a stored job with the same idx reports its own
						// result. Otherwise an Aborted result with InternalError is sent for the
						// described idx.
						Job j = jobStorage.TryGetJob(job.getJobIdx());
						JobResultCommand jobResult = j != null ? new JobResultCommand(j) : new JobResultCommand(
							description.JobIdx, 0, Result.InternalError, "Could not add job to the manager", 1234, ExecutionState.Aborted);
						commandConnection.sendCommand(jobResult);
					}

				} else {
					// An unknown job name is answered with an "unknown command" result only when
					// the description carries an idx to address. Otherwise it is only logged.
					if (description.JobIdx != null) {
						// Send "unknown command" message back to the server.
						JobResultCommand jobResult = new JobResultCommand(
								description.JobIdx, 0, Result.InternalError, "unknown command", 0, ExecutionState.Completed);
						commandConnection.sendCommand(jobResult);

					} else {
						Log.d("SiteRemote Client", String.format("JobLoop: unknown job required '%s'", description.Name));
					}
				}
				supportedJobs = null;
			}
		} catch (CommandException ce) {
			Log.d("SiteRemote Client", "JobLoop: exception during communication: " + ce.getMessage());
		}
	}

	/**
	 * Does nothing while a loop thread exists. Resetting the event first keeps an earlier Stop
	 * from ending the new loop at once.
	 */
	public void Start() {
		if (thread == null) {
			stopEvent.reset();

			thread = new Thread(new Runnable() {
				public void run() {
					try {
						Loop();
						
					} catch (Exception e) {
						Log.w("SiteRemote Client", "JobLoop exited with an exception: "+e.getMessage());
						
					} finally {
						// Clearing the field when the loop ends lets Start launch a new thread.
						thread = null;
					}
				}
			},"JobLoop");

			thread.start();
		}
	}

	/**
	 * Sets the event and waits up to 10 seconds. A thread that is still alive is interrupted, and
	 * the field is left for that thread's finally block to clear.
	 */
	public void Stop() {
		Thread localThread = thread;
		if(localThread != null) {
			try {
				stopEvent.set();
				localThread.join(10000);
				if (localThread.isAlive()) {
					localThread.interrupt();
				} else {
					thread = null;
				}

			} catch (InterruptedException e) {
			}
		}
	}
	
	/**
	 * GetJobs returns a fresh array, so acknowledged jobs can be removed inside the loop. Jobs in
	 * other states are left untouched.
	 */
	private void SendCompletedJobResults() {
		if (jobStorage != null)	{
			for(Job job : jobStorage.GetJobs(null)) {
				if((job.getState() == ExecutionState.Completed || job.getState() == ExecutionState.Aborted) &&
					commandConnection.isOpen()) {
						JobResultCommand result = new JobResultCommand(job);
						commandConnection.sendCommand(result);
						if (result.hasToBeRemoved()) {
							jobStorage.TryRemoveJob(job);
						}
				}
			}
		}

	}
}
