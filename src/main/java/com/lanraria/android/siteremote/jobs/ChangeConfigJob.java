/*
 * Applies an XML settings file. After checking that the path and configmethod arguments exist, it
 * expands path through the environment, resolves a relative result with FileHelper.getAppFile, and
 * hands the file to XmlSettings. Each failure is raised as a JobException whose Result separates
 * missing arguments, a missing or unreadable file, and other errors; only success sets the state
 * to Completed.
 */
package com.lanraria.android.siteremote.jobs;

import android.content.Context;

import com.lanraria.android.siteremote.EnvironmentDescription;
import com.lanraria.android.siteremote.FileHelper;
import com.lanraria.android.util.XmlSettings;

import java.io.File;
import java.io.IOException;

public class ChangeConfigJob extends Job
{
    private Context context;

	private EnvironmentDescription environment;

	/**
	 * Both dependencies are required; a null one fails construction with IllegalArgumentException.
	 */
	public ChangeConfigJob(Context context, EnvironmentDescription environment)
	{
		super("ChangeConfig");

		if (context == null)
			throw new IllegalArgumentException("context is null");

		if (environment == null)
			throw new IllegalArgumentException("environment is null");

		this.context = context;
		this.environment = environment;

	}

	@Override
	protected Boolean RunMethod() throws JobException
	{
		if (!getArguments().containsKey("path"))
		{
			throw new JobException("ChangeConfig", "Argument \"path\" missing.", 0, Result.IncompleteJobInfo);
		}

		if (!getArguments().containsKey("configmethod"))
		{
			throw new JobException("ChangeConfig", "Argument \"configmethod\" missing.", 0, Result.IncompleteJobInfo);
		}

		String path = (String) getArguments().get("path");
		path = this.environment.ExpandPath(path);

		if (getArguments().containsKey("diffpath"))
		{
			try
			{
				throw new Exception("Diffset not implemented.");
			}
			catch (Exception ex)
			{
				throw new JobException("ChangeConfig", "Error merging diffset to XML configuration file: " + ex.getMessage(), 0, Result.MoveFailed);
			}
		}

		File configFile = new File(path);
		if (!configFile.isAbsolute())
		{
			configFile = FileHelper.getAppFile(context, path);
		}

		// The message shows the expanded path, not the resolved file location.
		if (!configFile.exists())
		{
			throw new JobException("ChangeConfig", "File '" + path + "' not downloaded / deleted", 0, Result.OpenFileFailed);
		}

		try
		{
            XmlSettings s = new XmlSettings(context, configFile);
            s.applySettings();

        	setState(ExecutionState.Completed);

			return true;
		}
		catch (IOException ex)
		{
			// IO errors while reading map to OpenFileFailed; any other exception from loading or
			// applying the settings becomes CommandFailed.
			throw new JobException("ChangeConfig", "Error reading new configuration file: " + ex.getMessage(), 0, Result.OpenFileFailed);
		}
		catch (Exception ex)
		{
			throw new JobException("ChangeConfig", "Could not change config. Exception: " + ex.getMessage(), 0, Result.CommandFailed);
		}

	}


}
