/*
 * Job factory that answers only to "SynchronizeBlackboard" and builds a synchronization job over
 * the component's manager. create does not check the name, so callers ask isSupported first.
 */
package com.lanraria.android.siteremote.blackboard;

import com.lanraria.android.siteremote.jobs.IJobCreator;
import com.lanraria.android.siteremote.jobs.Job;
import com.lanraria.android.siteremote.jobs.SynchronizeBlackboardJob;

class BlackboardJobCreator implements IJobCreator {
  final BlackboardComponent component;

  BlackboardJobCreator(BlackboardComponent component) {
    this.component = component;
  }

  @Override
  public Boolean isSupported(String jobName) {
    return "SynchronizeBlackboard".equals(jobName);
  }

  @Override
  public String[] getSupportedJobs() {
    return new String[] {"SynchronizeBlackboard"};
  }

  @Override
  public Job create(String jobName) {
    return new SynchronizeBlackboardJob(component.blackboardManager);
  }
}
