/*
 * Registers a job creator that answers WMIQuery and WMIQueryExtension jobs by handing a WmiJob the
 * table of plugins keyed by WMI class name. The constructor builds the plugins once and adds the
 * creator to the shared JobCreators, and close removes it again.
 */
package com.lanraria.android.siteremote.wmi;

import android.content.Context;

import com.lanraria.android.siteremote.EnvironmentDescription;
import com.lanraria.android.siteremote.jobs.IJobCreator;
import com.lanraria.android.siteremote.jobs.Job;
import com.lanraria.android.siteremote.jobs.JobCreators;

import java.util.Hashtable;
import java.util.Map;

/**
 * Implementation of WMIQuery jobs.
 * 
 */
public class WmiComponent {
	/**
	 * Each WmiJob the creator makes receives this same map, so the plugin objects built in the
	 * constructor serve every job.
	 */
	Map<String, WmiPlugin> plugins;
	private final IJobCreator jobCreator;
	private final JobCreators jobCreators;

        private EnvironmentDescription environment;
        
	/**
	 * Initializes instance of WmiComponent.
	 * 
	 * @param jobCreators
	 *            JobCreators collection, used to register instance.
	 * @param environment
	 *            Instance of the EnvironmentDescription class.
	 */
	public WmiComponent(Context context, JobCreators jobCreators, EnvironmentDescription environment) {
		if(context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (jobCreators == null) {
			throw new IllegalArgumentException("jobCreators is null");
		}

                this.jobCreators = jobCreators;
                // environment is not null-checked here, but DiskDrivePlugin and
                // LocalDiskDrivePlugin throw IllegalArgumentException on null, so a null
                // environment still fails construction.
                this.environment = environment;
                
		plugins = new Hashtable<String, WmiPlugin>();
		plugins.put("Win32_NetworkAdapter", new NetworkAdaptersPlugin(context));
		plugins.put("Win32_NetworkAdapterConfiguration", new NetworkConfigurationPlugin(context));
		plugins.put("Win32_DiskDrive", new DiskDrivePlugin(this.environment));
		plugins.put("Win32_LogicalDisk", new LocalDiskDrivePlugin(this.environment));
		plugins.put("Win32_ComputerSystem", new ComputerSystemPlugin(context));
		plugins.put("Win32_Processor", new CpuPlugin());
		plugins.put("Win32_BIOS", new BiosPlugin());
		
		// One DisplayPlugin instance answers two class names, so both queries read through the
		// same object.
		DisplayPlugin displayInfo = new DisplayPlugin(context);
		plugins.put("DisplayConfiguration", displayInfo);
		plugins.put("Win32_VideoController", displayInfo);
		
		plugins.put("InstalledSoftware", new InstalledSoftwarePlugin(context));
		plugins.put("Win32_StartupCommand", new AutorunAppsPlugin(context));

		jobCreator = new IJobCreator() {

			@Override
			public String[] getSupportedJobs() {
				return new String[] { "WMIQuery", "WMIQueryExtension" };
			}

			@Override
			public Job create(String jobName) {
				// Returns null for any other job name, so callers must check isSupported first or
				// handle null.
				return isSupported(jobName).booleanValue()
						? new WmiJob(plugins)
						: null;
			}

			@Override
			public Boolean isSupported(String jobName) {

				return "WMIQuery".equals(jobName)
						|| "WMIQueryExtension".equals(jobName);
			}

		};
		jobCreators.add(jobCreator);
	}

	/**
	 * Closes instance of WmiComponent.
	 */
	public void close() {
		// Undoes the registration made in the constructor; the plugins themselves are not closed
		// here.
		jobCreators.remove(jobCreator);
	}
}
