/*
 * Runs the client's job loop on a background thread. Each pass sends status, finished job results,
 * a changed geolocation and timeouts for suspended jobs. It then takes one job (an unstarted
 * persistent job, a job held back until the user is idle, or the server's next job), runs it
 * synchronously and reports its result. Start wraps Loop in a thread that, while the job manager
 * still holds jobs, waits for one to finish and runs Loop again. Screensaver events decide whether
 * idle-only jobs may run, and a maintenance screen is shown while maintenance jobs run.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;
import android.location.Address;

import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.SiteRemotePing;
import com.lanraria.events.Subscribe;
import com.lanraria.events.SystemEvent;
import com.lanraria.lang.ManualResetEvent;
import com.lanraria.siteremote.GeoLocationManager;
import com.lanraria.siteremote.ServerLoginManager;
import com.lanraria.siteremote.StatusHandler;
import com.lanraria.siteremote.blackboard.Ref;

import org.apache.log4j.Logger;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.Duration;

public class JobLoop implements ISuspendNextJob{
    private static Logger Log = Logger.getLogger("SiteRemote Client:JobLoop");
    /**
     * True only while the loop thread is inside WaitForCompletedAsyncJob; Start reads it to decide
     * whether to wake that wait.
     */
    private boolean smallLoopRunning;
    private Thread thread;
    /**
     * Set by Stop to end both Loop and the async wait. Start and Stop also lock on this object, so
     * they never overlap.
     */
    private final ManualResetEvent stopEvent = new ManualResetEvent(false);
    /**
     * Set only by Start, to cut short an async-job wait so a new loop thread can begin.
     */
    private ManualResetEvent stopSmallLoopForAsyncJobEvent = new ManualResetEvent(false); 
    private ICommandConnection commandConnection;
    private IJobManager jobStorage;
    private IJobCreator jobCreator;
    private StatusHandler statusHandler;
    private ServerLoginManager serverLoginManager;
    private GeoLocationManager geoLocationManager;
    private Address lastAddress;
    /**
     * Follows UserIdle and UserIdleResumed events. While true, jobs that require user idle are
     * created and run directly instead of being parked as SuspendedJob.
     */
    private boolean screensaverRunning = false;
    /**
     * The epoch default means no suspension. suspend() moves it forward, and Loop exits before
     * requesting a job while the current UTC time is earlier.
     */
    private DateTime suspendTill = new DateTime(0);
    private Context context;
    /**
     * Set when a maintenance-screen job fails or is aborted, or when a job cannot be added. While
     * set, the screen is not switched off at the end of Loop.
     */
    private boolean isJobRequiredMaintenanceModeFailed;
    /**
     * Tracks whether the screen was requested on, so repeated maintenance jobs do not request it
     * again.
     */
    private boolean isMaintenanceModeOn;
    private MaintenanceComponent maintenanceComponent;
    private EventBusDispatcher eventBus;
    
    public JobLoop(Context context, ICommandConnection commandConnection, IJobManager jobManager, IJobCreator jobCreator, ServerLoginManager serverLoginManager, StatusHandler statusHandler, GeoLocationManager geoLocationManager,MaintenanceComponent maintenanceComponent, EventBusDispatcher eventBus) {
        this.commandConnection = commandConnection;
        this.jobStorage = jobManager;
        this.jobCreator = jobCreator;
        this.statusHandler = statusHandler;
        this.serverLoginManager = serverLoginManager;
        this.geoLocationManager = geoLocationManager;
        this.context = context;
        this.maintenanceComponent = maintenanceComponent;
        this.eventBus = eventBus;
    }

    /**
     * Each SuspendedJob whose idle wait has timed out is reported as Timeout/Aborted with error
     * code 1234 and then removed from the manager. Other jobs are left alone.
     */
    private void AbortTimedOutJobs(ICommandConnection commandConnection) throws CommandException {
        Job[] jobList = jobStorage.GetJobs(null);
        for (Job job : jobList) {
            if (job instanceof SuspendedJob) {
                SuspendedJob suspedJob = (SuspendedJob) job;
                if (suspedJob.isTimedOut()) {
                    JobResultCommand jobResult = new JobResultCommand(job.getJobIdx(),0,Result.Timeout,"The job could not be started. Timeout waiting for idle mode.",1234, ExecutionState.Aborted);
                    Log.info(String.format("Loop: a job '%s' requiring screen saver is timed out and aborted.",suspedJob.getNameOfJobToSuspend()));
                    commandConnection.sendCommand(jobResult);
                    jobStorage.TryRemoveJob(job);
                }
            }
        }
    }
    
    /**
     * Flags a maintenance-screen job that completed with a non-Ok result or was aborted. The flag
     * is cleared only when Loop starts the next maintenance job.
     */
    private void CheckIfJobRequiringMaintenanceFailed(Job job) {
    	if(job.IsMaintenanceScreenRequired()){
    		if((job.getResult() != Result.Ok && job.getState() == ExecutionState.Completed )|| job.getState() == ExecutionState.Aborted){
    			isJobRequiredMaintenanceModeFailed = true;
    		}
    	}
    }

    /**
     * Returns false only when the server reports no more jobs, after posting a ping. Otherwise it
     * returns true with job set to the job to run (null if no creator knows the name) and desc set
     * to its description. The order is: an unstarted persistent job (desc stays null), then the
     * first stored SuspendedJob while the screensaver runs, then a job requested from the server.
     */
    private boolean GetNextJob(ICommandConnection commandConnection, String[] supportedJobs, Ref<Job> job, Ref<NextJobCommand.JobDescription> desc) throws CommandException {
        job.set(null);
        desc.set(null);
        
        for (Job item : jobStorage.GetJobs(null)) {
           if (item != null && item instanceof PersistentJob && !((PersistentJob) item).isStartedAfterLoad()) {
        	   jobStorage.TryRemoveJob(item);
               job.set(item);
               return true;
           } 
        }
        
        SuspendedJob suspendedJob = null;
        // A parked job is taken out of the manager here. Its name, arguments and index are copied
        // into a description below, so it is rebuilt just like a server job.
        if (screensaverRunning) {
         for (Job item : jobStorage.GetJobs(null)) {
              if (item != null && item instanceof SuspendedJob) {
                 jobStorage.TryRemoveJob(item);
                 suspendedJob = (SuspendedJob)item;
                 break;
              }
           }
        }
        NextJobCommand.JobDescription jobDesc;
        if (suspendedJob == null) {
        	NextJobCommand nextJob = new NextJobCommand(context, supportedJobs, serverLoginManager);
            commandConnection.sendCommand(nextJob);
            jobDesc = nextJob.getJobDescription();
            if (jobDesc == null) {
                Log.debug("Loop: No more jobs, break the loop");
                eventBus.post(new SiteRemotePing(this));
                return false;
            }
            Log.debug(String.format("Loop: job required '%s'", jobDesc.Name));
        }
        else
        {
        	jobDesc = new NextJobCommand.JobDescription();
        	jobDesc.Name = suspendedJob.getNameOfJobToSuspend();
            jobDesc.Arguments = suspendedJob.getArguments();
            jobDesc.JobIdx = suspendedJob.getJobIdx();
        	Log.info(String.format("Loop: find a job requiring user Idle state '%s'", jobDesc.Name));        	
        }
        Job newJob;
        // Example: with the screensaver off and arguments that require idle, a new job becomes a
        // SuspendedJob holding the real name. A parked job taken from storage is reused as it is.
        // With the screensaver on, the real job is created at once.
        if (screensaverRunning || !SuspendedJob.IsUserIdleRequired(jobDesc.Arguments)) {
            newJob = jobCreator.create(jobDesc.Name);        	
        } else {
            if (suspendedJob == null) {
                newJob = new SuspendedJob(jobDesc.Name);
                Log.debug(String.format("Loop: suspended a job requiring user Idle state  '%s'", jobDesc.Name));
            } else {
            	newJob = suspendedJob;
            }
        }
        // newJob is null when no creator supports the name. Loop then answers with "unknown
        // command" using desc.
        if(newJob != null){
	        newJob.setJobIdx(jobDesc.JobIdx);
	        newJob.setArguments(jobDesc.Arguments);
        }
        job.set(newJob);
        desc.set(jobDesc);
        
        return true;
     }
    
     /**
      * Same search as the start of GetNextJob. The first persistent job not yet started since
      * loading is removed from the manager and returned, so Loop runs it before asking the server.
      */
     private Job GetNotStartedPersistentJob(){
         for (Job item : jobStorage.GetJobs(null)) {
            if (item != null && item instanceof PersistentJob && !((PersistentJob) item).isStartedAfterLoad()) {
         	   jobStorage.TryRemoveJob(item);
               return item;
            } 
         }
         return null;
     }
     
    /**
     * Polled by WaitForCompletedAsyncJob. A completed or aborted job counts only while the
     * connection is open.
     */
    private boolean HaveCompletedJob(){
        if (jobStorage == null)
            return false;
    	Job[] joblist = jobStorage.GetJobs(null);
        for (Job job : joblist) {
            if ((job.getState() == ExecutionState.Completed || job.getState() == ExecutionState.Aborted) && commandConnection.isOpen()) {
                return true;
            }
        }
        return false;
    }

    private void LogOutputJobName(Job job) {
        String jobName = job.getArguments().get("JobName");
        if (jobName != null) {
            String userName = job.getArguments().get("UserName");
            if (userName != null) {
                Log.info(String.format("JobLoop: Job '%s' created by User: '%s' received", jobName, userName));
            } else {
                Log.info(String.format("JobLoop: Job: '%s' received", jobName));
            }
        }
    }

    /**
     * Results of finished jobs are resent on every pass. A job is removed only once the server has
     * completed the result command, which sets hasToBeRemoved.
     */
    private void SendCompletedJobResults() throws CommandException {
        if (jobStorage == null)
            return;
        Job[] joblist = jobStorage.GetJobs(null);
        for (Job job : joblist) {
            if ((job.getState() == ExecutionState.Completed || job.getState() == ExecutionState.Aborted) && commandConnection.isOpen()) {
            	CheckIfJobRequiringMaintenanceFailed(job);
                JobResultCommand jobResult = new JobResultCommand(job);
                commandConnection.sendCommand(jobResult);
                if (jobResult.hasToBeRemoved())
                    jobStorage.TryRemoveJob(job);
            }
        }
    }

    private void SendGeoLocation() throws CommandException {
        if (geoLocationManager == null)
            return;
        Address newAddress = geoLocationManager.getLastAddressForServer();
        if (newAddress == null)
            return;
        // Addresses are compared by reference, so a new Address object with the same content is
        // still sent.
        if (lastAddress == null || lastAddress != newAddress) {
            GeoLocationCommand geoLocationCommand = new GeoLocationCommand(newAddress);
            commandConnection.sendCommand(geoLocationCommand);

        }
        lastAddress = newAddress;
    }
    
    private void SendStatuses(){
        Log.debug("JobLoop: Send status");
        statusHandler.sendStatus();
        Log.debug("JobLoop: Send completed");
    }

    private boolean areThereSuspendedJobs() {
        for (Job item : jobStorage.GetJobs(null)) {
            if (item != null && item instanceof SuspendedJob) {
                 return true;
            }
        }
         return false;
    }
    
    /**
     * Compared in UTC milliseconds; with the epoch default this stays false until suspend() is
     * called.
     */
    private boolean nextJobSuspended() {
        return (new DateTime(DateTimeZone.UTC)).getMillis() < suspendTill.getMillis();
    }
    
    /**
     * Requests the mode change, then blocks up to 10 seconds until the listener reports the
     * requested mode; an interrupt counts as failure. The subscription is removed either way.
     * Returns whether the change was confirmed in time.
     */
    private boolean showMaintenanceScreen(final boolean show) {
    	final MaintenanceManager maintenanceManager = this.maintenanceComponent.getMaintenanceManager();
    	final ManualResetEvent onChanged = new ManualResetEvent(false);
    	
    	MaintenanceManager.MaintenanceModeChangedSubscription subscription = maintenanceManager.changeMode(show, new MaintenanceManager.MaintenanceModeChangedListener() {
			
			@Override
			public void onChanged(boolean modeEnabled) {
				// Notifications for the opposite mode are ignored and do not release the wait.
				if (modeEnabled == show) {
					onChanged.set();
				}
			}
		});
    	
    	boolean result = false;
    	try {
			result = onChanged.awaitMillis(10000);
		} catch (InterruptedException e) {
		}

    	subscription.unsubscribe();
    	
    	Log.info("JobLoop: maintenance screen " + (show ? "ON" : "OFF") + (result ? " with success" : " failed"));
    	return result;
    }
    
    public boolean IsSmallLoopForAsyncJobsRunning() {
        return smallLoopRunning;
    }

    public void Loop() throws InterruptedException {
        try {

            // Passed only with the first NextJobCommand. It is set to null once a server job has
            // been fetched, so later requests in this call pass null.
            String[] supportedJobs = jobCreator.getSupportedJobs();
            Job job = null;
            NextJobCommand.JobDescription desc = null;
            // Counts maintenance-screen jobs started in this call. Any nonzero count keeps the
            // screen on when the loop ends.
            int maintenanceJobCount = 0;
            // Waits 1 ms on the stop event per pass, so Stop takes effect at the next pass
            // boundary and never in the middle of a running job.
            while (!stopEvent.awaitMillis(1)) {
                if(!commandConnection.isOpen())
                	break;
                
                SendStatuses();

            	SendCompletedJobResults();
                SendGeoLocation();
                AbortTimedOutJobs(commandConnection);

                // After suspend(), statuses and results have already been sent for this pass, but
                // no further job is requested.
                if ( nextJobSuspended() )
                	break;
                
                Log.debug("JobLoop: Send next");
                
                job = null;
                Ref<Job> refJob = new Ref<Job>();
                Ref<NextJobCommand.JobDescription> refJobDescription = new Ref<NextJobCommand.JobDescription>();
                // A not-yet-started persistent job goes first; in that case desc keeps its value
                // from the previous pass.
                job = GetNotStartedPersistentJob();
                if(job == null){
	                if (!GetNextJob(commandConnection, supportedJobs, refJob, refJobDescription)) {
	                     break;
	                }
	                desc = refJobDescription.get();
	                job = refJob.get();
                	Log.debug(String.format("Job required '%1$s'", desc.Name));
                	supportedJobs =  null;
                }
                if (job != null) {
                	if(job.IsMaintenanceScreenRequired()){
                		maintenanceJobCount++;
                	}
                	
                    job.setConnection(commandConnection);
                    // Jobs without an index run without being stored. For indexed jobs, a false
                    // result from TryAddJob leads to the else branch below, which reports the
                    // stored job's state or an InternalError.
                    Boolean isNewAdded = true;
                    if (jobStorage != null && job.hasJobIdx())
                        isNewAdded = jobStorage.TryAddJob(job);
                    
                    if (isNewAdded) {     
                    	
                    	// Starting a maintenance job clears the failure flag. The screen is
                    	// requested only if it is not already on.
                    	if(job.IsMaintenanceScreenRequired()){
                    		isJobRequiredMaintenanceModeFailed = false;
                    		
                    		if (!isMaintenanceModeOn) {
                    			isMaintenanceModeOn = true;
                    			
                    			showMaintenanceScreen(true);                    			
                    		}
                    	}
                    	
                        LogOutputJobName(job);
                        // Runs on the loop thread and blocks the loop. The job can call suspend()
                        // through this object to delay the next job request.
                        job.Run(this);

                        if (commandConnection.isOpen()) {
                            ExecutionState jobState= job.getState();
                            if (job.hasJobIdx()) {
                            	JobResultCommand jobResult = new JobResultCommand(job);
                            	commandConnection.sendCommand(jobResult);

                            	// If the server did not complete the result command, the job stays
                            	// stored. SendCompletedJobResults then resends its result on a
                            	// later pass.
                            	if(!jobResult.hasToBeRemoved())
                            		continue;
                            }
                            if(jobState == ExecutionState.Completed || jobState == ExecutionState.Aborted){
                            	CheckIfJobRequiringMaintenanceFailed(job);
                            	if (jobStorage != null && job.hasJobIdx())
                            		jobStorage.TryRemoveJob(job);
                            }
                        }  
                        
                    } else {
                        // The index is already taken. The stored job's own state is reported if it
                        // can be found; otherwise an Aborted InternalError is reported.
                        Job onLoopJob = jobStorage.TryGetJob(job.getJobIdx());
                        JobResultCommand jobResult ;
                        if(onLoopJob != null)
                        	jobResult = new JobResultCommand(onLoopJob);
                        else
                        	jobResult = new JobResultCommand(job.getJobIdx(), 0, Result.InternalError, "Could not add job to the manager", 1234,ExecutionState.Aborted);
                        commandConnection.sendCommand(jobResult);
                        // A job that could not be added counts as a maintenance failure, which
                        // keeps the screen from being switched off.
                        isJobRequiredMaintenanceModeFailed = true;
                    }
                   
                } else {                	
                    // No creator supported the name. An indexed request gets a Completed "unknown
                    // command" InternalError result, while one without an index is only logged.
                    if (desc.JobIdx != null) {
                    	JobResultCommand jobResult = new JobResultCommand(desc.JobIdx, 0, Result.InternalError, "unknown command", 0, ExecutionState.Completed);
                        commandConnection.sendCommand(jobResult);
                    } else {
                        Log.debug(String.format("Unknown job required '%s'", desc.Name));
                    }
                    
                } 
            }
            // The screen is turned off only when no maintenance job ran in this call, none failed,
            // and none remains in the manager.
            if(isMaintenanceModeOn && !isJobRequiredMaintenanceModeFailed && maintenanceJobCount == 0){
            	boolean isMaintenanceJobFound = false;
            	for (Job currentJob : jobStorage.GetJobs(null)) {
					if(currentJob.IsMaintenanceScreenRequired()){
						isMaintenanceJobFound = true;
						break;
					}
				}
            	if(!isMaintenanceJobFound){
            		isMaintenanceModeOn = false;
            		showMaintenanceScreen(false);
            	}
            }
        } catch (CommandException ex) {
            // A communication error ends this call quietly, and the maintenance-screen check above
            // is skipped.
            Log.debug("JobLoop: Exception during communication: " + ex.getMessage(), ex);
        }

        Log.debug("JobLoop: Exit.");
    }

    public void Start() {
    	synchronized (stopEvent) {
	    	// If the thread is only waiting in WaitForCompletedAsyncJob, it is signalled and given
	    	// up to 15 seconds to exit. If it still exists, no second thread is started. The thread
	    	// clears the field when it ends, so it is read once.
	    	Thread loopThread = thread;
	    	if (loopThread != null) {
	    		if (smallLoopRunning) {
	    			stopSmallLoopForAsyncJobEvent.set();
	    			if (loopThread.isAlive()) {
					try {
						loopThread.join(15000);
					} catch (InterruptedException e) {
						// do nothing
					}		    			
	    		}
	       	}
	    	}
	        // A thread still present after the wake-up above blocks a second thread from starting.
	        if (thread != null)
	            return;

	        // Both events are reset so that an earlier Stop or wake-up does not end the new thread
	        // at once.
	        stopEvent.reset();
	        stopSmallLoopForAsyncJobEvent.reset();	        	        
	        thread = new Thread(new Runnable() {
	            public void run() {

	                try {
	                	// Loop runs again each time WaitForCompletedAsyncJob reports a finished
	                	// job.
	                	do {
	                		Loop();

	                		// continue if there are still jobs running
	                		if (!jobStorage.HasJob()) {
	                			break;
	                		}
	                		
	                		Log.debug("JobLoop: waiting for completed async job");
	                	} while (WaitForCompletedAsyncJob());
	                	
	                } catch (Exception ex) {
	                    Log.warn("Exited with an exception: " + ex.getMessage(), ex);
	                } finally {
	                    // Cleared in finally, so a later Start can create a new thread even after
	                    // an exception.
	                    thread = null;
	                }
	                Log.debug("JobLoop: leaving thread.");
	            }
	        }, "JobLoop");
	        thread.start();
    	}
    }
    
    /**
     * Signals stop and waits up to 10 seconds. A thread that is still alive is interrupted and
     * kept in the field, so Start will not run a second one until it ends.
     */
    public void Stop() {
    	synchronized (stopEvent) {
	    	// The loop's thread clears the field when it ends, so it is read once.
	    	Thread loopThread = thread;
	    	if (loopThread == null)
	            return;
	        try {
	            stopEvent.set();
	            loopThread.join(10000);
	            if (loopThread.isAlive()) {
	                loopThread.interrupt();
	            } else {
	                thread = null;
	            }
	        } catch (InterruptedException ex) {
	        }
    	}
    }
    
    /**
     * Returns true as soon as a completed or aborted job appears. It returns false when stop or
     * the wake-up event is set, the connection closes, the manager empties, or an exception
     * occurs. Each check waits up to one second on the wake-up event.
     */
    public boolean WaitForCompletedAsyncJob(){
    	
    	smallLoopRunning = true;
    	try {
    		// Wait until there is a completed job
    		while (!stopEvent.awaitMillis(0) && !stopSmallLoopForAsyncJobEvent.awaitMillis(1000)
    				&& commandConnection.isOpen() && jobStorage.HasJob()) {
    			if (HaveCompletedJob())
    				return true;
    		}
		} catch (Exception e) {			
		} finally {
			smallLoopRunning = false;
		}
    	Log.debug("JobLoop: break waiting for completed job.");
		return false;
    }

    @Subscribe
    public void onStatusEvent(SystemEvent status) { 
    	// start/stop loop depending on screensaver
    	switch (status.getType()) {
         case UserIdle:
            // Only the change into idle starts the loop, and only when parked jobs are waiting;
            // repeated UserIdle events do not call Start.
            if (!screensaverRunning && areThereSuspendedJobs() ) {
                Start();
            }
            screensaverRunning = true;
            break;
         case UserIdleResumed:
            screensaverRunning = false;
            break;
         default:
            break;
       }
    }

    @Override
    public void suspend( Duration interval ) {
        // Measured from the current UTC time. Loop checks it after reporting and before each job
        // request.
        suspendTill = (new DateTime(DateTimeZone.UTC)).plus(interval);
    }
}
