/*
 * Job that replaces the app's settings file with a downloaded configuration file. The constructor
 * requires a context, environment and config manager; RunMethod needs path and configmethod
 * arguments, expands path through the environment and resolves a relative result as a private app
 * file. The file is parsed as configuration before it is copied over the settings file, and
 * failures are thrown as JobException with a Result code.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;

import app.settings.ConfigManager;
import io.files.FileUtils;

import com.lanraria.objectmodel.system.Environment;

import java.io.File;

public class ChangeConfigJob extends Job {

	private Context context;
	private Environment environment;
	private ConfigManager configurations;
	
	public ChangeConfigJob(Context context, Environment environment, ConfigManager configManager) {
		super("ChangeConfig");
		if (context == null) {
			throw new IllegalArgumentException("context is null");
		}
		if (environment == null) {
			throw new IllegalArgumentException("environment is null");
		}
		if (configManager == null) {
			throw new IllegalArgumentException("configurations is null");
		}
		this.context = context;
		this.environment = environment;
		this.configurations = configManager;
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob suspender) throws JobException {
		if (!getArguments().containsKey("path")) {
			throw new JobException("ChangeConfig", "Argument \"path\" missing.", 0, Result.IncompleteJobInfo);
		}
		if (!getArguments().containsKey("configmethod")) {
			throw new JobException("ChangeConfig", "Argument \"configmethod\" missing.", 0, Result.IncompleteJobInfo);
		}
		
		String fullPath = environment.expandPath(getArguments().get("path"));
		File configFile;
		
		// A present diffpath selects the diffset branch, whatever the path argument holds.
		if (!getArguments().containsKey("diffpath")) { // config download is Full config
			
			configFile = new File(fullPath);
			// Relative paths resolve through FileUtils.getPrivateFile; absolute paths are used as
			// given.
			if (!configFile.isAbsolute()) {
				configFile = FileUtils.getPrivateFile(context, fullPath);
			}
	
			if (!configFile.exists()) {
				throw new JobException("ChangeConfig", "File '"+fullPath+"' not downloaded / deleted", 0, Result.OpenFileFailed);
			}
			
			// Parsing before copying means a malformed file throws before the settings file is
			// touched; parse or copy errors become CommandFailed.
			try {		
				// Check if xml file is correct.
				ConfigManager.parseSkConfig(configFile);
		
				FileUtils.copyFileWithOptions(configFile, configurations.getSettingsFile(), true, true);
				setState(ExecutionState.Completed);
			} catch (Exception e) {
				throw new JobException("ChangeConfig", "Could not change config. Exception: "+e.getMessage(), 0, Result.CommandFailed);
			}
		} else {
			try {
			   throw new Exception("Diffset not implemented.");
			} catch (Exception e) {
				throw new JobException("ChangeConfig", "Error merging diffset to XML configuration file: "+e.getMessage(), 0, Result.MoveFailed);
			}
		}
		return true;
	}
}
