/*
 * Creates the one StatisticManager and registers with the shared JobCreators a creator whose jobs
 * all upload and clear that same manager's data. Both arguments are checked before anything is
 * built, and close hands shutdown on to the manager.
 */
package com.lanraria.siteremote.statistic;

import android.content.Context;

import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;

public class StatisticComponent {
  private StatisticManager statisticManager;

  public StatisticComponent(Context applicationContext, JobCreators jobCreators) {
    if (jobCreators == null) {
      throw new IllegalArgumentException("jobCreator is null");
    }
    if (applicationContext == null) {
      throw new IllegalArgumentException("context is null");
    }

    statisticManager = new StatisticManager(applicationContext);

    jobCreators.add(new IJobCreator() {
      @Override
      public Job create(String name ) {
        // The name argument is ignored, and isSupported limits this creator to the StatsData job.
        return new StatisticDataJob(statisticManager);
      }

      @Override
      public String[] getSupportedJobs() {
        return new String[] { StatisticDataJob.Name };
      }

      @Override
      public Boolean isSupported(String name) {
        return StatisticDataJob.Name.equals(name);
      }
    });
  }

  public void close() {
    statisticManager.close();
  }

  public StatisticManager getManager() {
    return statisticManager;
  }

}
