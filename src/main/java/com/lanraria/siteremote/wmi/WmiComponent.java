/*
 * Builds the table that maps query class names to the plugins that answer them, and registers a
 * job creator that makes WmiJob objects for the "WMIQuery" and "WMIQueryExtension" job names.
 * Every job it creates gets the same plugin map, so plugin instances and their query state are
 * shared across jobs. close removes the creator that the constructor added.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;

import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.jobs.IJobCreator;
import com.lanraria.siteremote.jobs.Job;
import com.lanraria.siteremote.jobs.JobCreators;

import java.util.Hashtable;
import java.util.Map;

public class WmiComponent
{
	private Map<String, WmiPlugin> plugins;
	private final IJobCreator jobCreator;
	private final JobCreators jobCreators;
	private Environment environment;
	
	public WmiComponent(Context context, JobCreators jobCreators, Environment environment)
	{
		if (context == null) throw new IllegalArgumentException("context is null");
		if (jobCreators == null) throw new IllegalArgumentException("jobCreators is null");
		
		this.jobCreators = jobCreators;
		// environment is not null-checked, but it is handed to the disk plugins.
		this.environment = environment;
		
		plugins = new Hashtable<String, WmiPlugin>();
		// Each key must equal the class name or well-known name that WmiJob parses from a query,
		// because plugins are looked up by exact key.
		plugins.put("Win32_NetworkAdapter", new NetworkAdaptersPlugin(context));
		plugins.put("Win32_NetworkAdapterConfiguration", new NetworkConfigurationPlugin(context));
		plugins.put("Win32_DiskDrive", new DiskDrivePlugin(this.environment));
		plugins.put("Win32_LogicalDisk", new LocalDiskDrivePlugin(this.environment));
		plugins.put("Win32_ComputerSystem", new ComputerSystemPlugin(context));
		plugins.put("Win32_Processor", new CpuPlugin());
		plugins.put("Win32_BIOS", new BiosPlugin());
		// One DisplayPlugin object serves two keys, so both queries share its instance and
		// whatever setQuery stored last.
		DisplayPlugin displayPlugin = new DisplayPlugin(context);
		plugins.put("DisplayConfiguration", displayPlugin);
		plugins.put("Win32_VideoController", displayPlugin);
		plugins.put("InstalledSoftware", new InstalledSoftwarePlugin(context));
		plugins.put("Win32_StartupCommand", new AutorunAppsPlugin(context));
		
		jobCreator = new IJobCreator()
		{
			public Job create(String jobname)
			{
				// Unknown job names return null so that other creators can be asked.
				if (isSupported(jobname))
					return new WmiJob(plugins);
				else
					return null;
			}

			public String[] getSupportedJobs()
			{
				return new String[]{"WMIQuery", "WMIQueryExtension"};
			}

			public Boolean isSupported(String jobname)
			{
				return "WMIQuery".equals(jobname) || "WMIQueryExtension".equals(jobname);
			}
		};		
		// The creator is registered as soon as the component is built, and close must be called to
		// unregister it.
		jobCreators.add(this.jobCreator);
	}
		
	public void close()
	{
		jobCreators.remove(this.jobCreator);
	}
}
