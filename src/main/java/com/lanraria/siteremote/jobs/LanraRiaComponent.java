/*
 * Registers with the given JobCreators a creator that accepts only the job name "Application" and
 * builds an ApplicationJob for it; a null JobCreators is rejected.
 */
package com.lanraria.siteremote.jobs;

public class LanraRiaComponent {

	public LanraRiaComponent(JobCreators jobCreators) {

		if (jobCreators == null) {
			 throw new IllegalArgumentException( "jobCreator is null" );
		}
		
		IJobCreator jobCreator = new IJobCreator() {

			@Override
			public Boolean isSupported(String name) {
				return "Application".equals(name);
            }

			@Override
			public String[] getSupportedJobs() {
				return new String[] {"Application"};
			}

			@Override
			public Job create(String name) {
				// The requested name is not read, so every call yields a new job named
				// "Application".
				return new ApplicationJob("Application");
			}
        };
        
        jobCreators.add(jobCreator);
	}
}
