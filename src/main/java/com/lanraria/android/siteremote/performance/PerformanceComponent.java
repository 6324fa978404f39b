/*
 * Wires the performance monitor into the job system and keeps its stored data trimmed. The
 * constructor registers a job creator that builds a PerformanceDataJob for the PerformanceDataV2
 * type name. It then clears data older than seven days and starts a one-hour check that repeats
 * itself. close stops the repetition through the shared disposed flag and cancels any pending run.
 */
package com.lanraria.android.siteremote.performance;

import android.content.Context;
import android.os.Handler;

import com.lanraria.android.siteremote.AppTracker;
import com.lanraria.android.siteremote.jobs.IJobCreator;
import com.lanraria.android.siteremote.jobs.JobCreators;
import com.lanraria.android.siteremote.jobs.Job;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class PerformanceComponent {
	boolean disposed = false;
	
	PerformanceMonitor performanceMonitor;
	private ScheduledFuture<?> scheduledEvent;
	private ScheduledThreadPoolExecutor scheduler;
	
	public PerformanceComponent(final Context context, JobCreators jobCreator, ScheduledThreadPoolExecutor scheduler, Handler handler, final AppTracker appTracker) {
		if (jobCreator == null)
			throw new IllegalArgumentException("jobCreator is null");
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (scheduler == null)
			throw new IllegalArgumentException("scheduler is null");
		
		performanceMonitor = new PerformanceMonitor(context, handler);
		this.scheduler = scheduler;

		jobCreator.add(new IJobCreator() {
			@Override
			public Boolean isSupported(String typeName) {
				return PerformanceDataJob.Name.equals(typeName);
			}

			@Override
			public String[] getSupportedJobs() {
				return new String[] { PerformanceDataJob.Name };
			}

			@Override
			public Job create(String typeName) {
				// appTracker is not checked in this class, so a null tracker only fails when a job
				// is created, inside the PerformanceDataJob constructor.
				return new PerformanceDataJob(performanceMonitor, appTracker);
			}
		});

		// Clear counter data after a week by default
		performanceMonitor.ClearCounterData(new DateTime().minusDays(7));
		// Run every hour
		scheduleCheck();
	}

	final void scheduleCheck() {
		// Each run clears data older than seven days, then schedules the next run unless close has
		// set disposed. So each hour is counted from the end of the previous run.
		scheduledEvent = scheduler.schedule(new Runnable() {
			@Override
			public void run() {
				performanceMonitor.ClearCounterData(new DateTime().minusDays(7));
				if (!disposed)
					scheduleCheck();
			}
		}, 1, TimeUnit.HOURS);
	}

	public void close() {
		disposed = true;
		performanceMonitor.close();
		if (scheduledEvent != null && !scheduledEvent.isDone())
			scheduledEvent.cancel(false);
	}

	public PerformanceMonitor getPerformanceMonitor() {
		return performanceMonitor;
	}
}
