/*
 * Sets up performance monitoring: it creates the PerformanceMonitor, registers a job creator for
 * PerformanceDataV2 jobs, and keeps counter data trimmed to the last seven days. The trim runs
 * once in the constructor and then hourly on the shared scheduler. Each run schedules the next one
 * until close sets disposed. close also closes the monitor and cancels a pending run.
 */
package com.lanraria.siteremote.performance;

import android.content.Context;
import android.os.Handler;

import com.lanraria.siteremote.AppTracker;
import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.joda.time.DateTime;

public class PerformanceComponent
{
	private boolean disposed = false;
	private PerformanceMonitor performanceMonitor;
	private ScheduledThreadPoolExecutor scheduler;
	private ScheduledFuture<?> scheduledEvent;

	public PerformanceComponent(Context context, JobCreators jobCreator, ScheduledThreadPoolExecutor scheduler,  Handler baseHandler, final AppTracker appTracker)
	{
		if (jobCreator == null)
			throw new IllegalArgumentException("jobCreator is null");
		if (context == null)
			throw new IllegalArgumentException("context is null");
		if (scheduler == null)
			throw new IllegalArgumentException("scheduler is null");

		this.performanceMonitor = new PerformanceMonitor(context, baseHandler);
		this.scheduler = scheduler;
		jobCreator.add(
				new IJobCreator()
				{
					@Override
					public Job create(String as_JobName)
					{
						// Returns a new job for any name; isSupported is what limits the creator
						// to PerformanceDataV2.
						return new PerformanceDataJob(performanceMonitor, appTracker);
					}

					@Override
					public String[] getSupportedJobs()
					{
						return new String[] { "PerformanceDataV2" };
					}

					@Override
					public Boolean isSupported(String as_JobName)
					{
						return "PerformanceDataV2".equals(as_JobName);
					}
				});

		performanceMonitor.ClearCounterData(new DateTime().minusDays(7));
		this.scheduleCheck();
	}

	private void scheduleCheck()
	{
		// A one-shot task that schedules its successor, rather than a fixed-rate one, so a run
		// that finds disposed set ends the chain.
		this.scheduledEvent = this.scheduler.schedule(
			new Runnable()
			{
				@Override
				public void run()
				{
					PerformanceComponent.this.performanceMonitor.ClearCounterData(new DateTime().minusDays(7));
					if (!PerformanceComponent.this.disposed)
						PerformanceComponent.this.scheduleCheck();
				}
			}, 1, TimeUnit.HOURS);
	}

	public void close()
	{
		this.disposed = true;
		this.performanceMonitor.close();
		if (this.scheduledEvent != null && !this.scheduledEvent.isDone())
		{
			// false lets a trim that is already running finish rather than interrupting it.
			this.scheduledEvent.cancel(false);
		}
	}

	public PerformanceMonitor getPerformanceMonitor()
	{
		return performanceMonitor;
	}
}
