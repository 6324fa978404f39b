/*
 * Connects statistics collection to the job system. It checks both arguments, creates one
 * StatisticManager for the context and registers a job creator that answers only to
 * StatisticDataJob.Name. Every job the creator builds shares that single manager, so samples
 * recorded through getManager are the ones the jobs upload. close hands shutdown to the manager.
 */
package com.lanraria.android.siteremote.statistic;

import android.content.Context;

import com.lanraria.android.siteremote.jobs.IJobCreator;
import com.lanraria.android.siteremote.jobs.Job;
import com.lanraria.android.siteremote.jobs.JobCreators;

public class StatisticComponent {

	StatisticManager statisticManager;
	
	public StatisticComponent(Context context, JobCreators jobCreators)
	{
		if (jobCreators == null)
			throw new IllegalArgumentException("jobCreator is null");
		
		if (context == null)
			throw new IllegalArgumentException("context is null");
		
		this.statisticManager = new StatisticManager(context);

		jobCreators.add(new IJobCreator() {

			@Override
			public Boolean isSupported(String name) {
				return StatisticDataJob.Name.equals(name);
			}

			@Override
			public String[] getSupportedJobs() {
				return new String[] { StatisticDataJob.Name };
			}

			@Override
			public Job create(String name) {
				// The name is not checked again here; each call returns a new job.
				return new StatisticDataJob(statisticManager);
			}
        });

	}
	
	public void close() {
	    statisticManager.close();
	}
	
	public StatisticManager getManager()
	{
		return this.statisticManager;
	}

	
}
