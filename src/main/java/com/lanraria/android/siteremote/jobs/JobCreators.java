/*
 * Combines several IJobCreator instances into one and consults them in the order they were added.
 */
package com.lanraria.android.siteremote.jobs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class JobCreators implements IJobCreator {
	private List<IJobCreator> jobCreators = new ArrayList<IJobCreator>(); 
	
	public void add(IJobCreator jobCreator) {
		jobCreators.add(jobCreator);
	}
	
	public Boolean remove(IJobCreator jobCreator) {
		return jobCreators.remove(jobCreator);
	}
	
	@Override
	public String[] getSupportedJobs() {
		// Names from all creators are concatenated in that order, and duplicates are kept.
		List<String> jobNames = new ArrayList<String>();
		for (IJobCreator jobFactory : jobCreators) {
			jobNames.addAll(Arrays.asList(jobFactory.getSupportedJobs()));
		}
		
		String[] result = new String[jobNames.size()];
		jobNames.toArray(result);
		return result;
	}

	@Override
	public Job create(String jobName) {
	
		// The first creator whose isSupported accepts the name builds the job. A null result means
		// no creator knows the name, which JobLoop answers as an unknown command.
		for (IJobCreator jobCreator : jobCreators) {
			if (jobCreator.isSupported(jobName)) {
				return jobCreator.create(jobName);
			}
		}

		return null;
	}

	@Override
	public Boolean isSupported(String jobName) {
		
		for (IJobCreator jobCreator : jobCreators) {
			if (jobCreator.isSupported(jobName)) {
				return true;
			}
		}

		return false;
	}

}
