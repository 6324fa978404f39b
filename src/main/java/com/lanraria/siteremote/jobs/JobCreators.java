/*
 * Combines several job creators and asks them in the order they were added. create and isSupported
 * stop at the first creator that accepts the name, while getSupportedJobs joins every creator's
 * list.
 */
package com.lanraria.siteremote.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JobCreators implements IJobCreator {
   private List<IJobCreator> jobCreators = new ArrayList<IJobCreator>();

   public void add(IJobCreator jobCreator) {
      jobCreators.add(jobCreator);
   }

   @Override
   public Job create(String jobName) {
      // The first match wins, so if two creators accept the same name, the one added earlier
      // builds the job. A null result means no creator accepts the name.
      for (IJobCreator jobCreator : jobCreators) {
    	  if(jobCreator.isSupported(jobName))
    	  {
    		  return jobCreator.create(jobName);
    	  }
      }
      return null;
   }
   
   @Override
   public String[] getSupportedJobs() {
      List<String> result= new ArrayList<String>();
      for (IJobCreator jobCreator : jobCreators) {
    	  // Duplicate names across creators are kept, and the array follows registration order.
    	  result.addAll(Arrays.asList(jobCreator.getSupportedJobs()));
      }
      String[] array = new String[result.size()];
      return result.toArray(array);
   }
   
   @Override
   public Boolean isSupported(String jobName) {
      for (IJobCreator jobCreator : jobCreators) {
    	  if(jobCreator.isSupported(jobName))
    	  {
    		  return true;
    	  }
      }
      return false;
   }

   public Boolean remove(IJobCreator jobCreator) {
      return jobCreators.remove(jobCreator);
   }
}
