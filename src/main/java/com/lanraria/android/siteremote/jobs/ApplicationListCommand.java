/*
 * Reports this app's own package as a one-entry application list. It reads the package info from
 * PackageManager, takes the directory and file name from publicSourceDir, trims the version name,
 * and serializes the entry with the shared Gson. The JSON is wrapped, so getData returns an array
 * holding one inner array. If the package lookup fails, the error is logged and an empty array is
 * returned.
 */
package com.lanraria.android.siteremote.jobs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

public class ApplicationListCommand extends Command
{

	public ApplicationListCommand(Context context, String name, int version)
	{
		super(name, version);
		this.context = context;
	}

	Context context;

	@Override
	public JSONArray getData()
	{
		JSONArray result = new JSONArray();
		@SuppressWarnings("rawtypes")
		List applications = new ArrayList(0);

		PackageManager databasePackageManager = context.getPackageManager();
		try
		{
			PackageInfo packageInfo = databasePackageManager.getPackageInfo(context.getPackageName(), 0);
			// Calendars turn the millisecond install and update times into Dates for the DateTime
			// values.
			Calendar lastUpdated = Calendar.getInstance();
			Calendar installed = Calendar.getInstance();
			lastUpdated.setTimeInMillis(packageInfo.lastUpdateTime);
			installed.setTimeInMillis(packageInfo.firstInstallTime);
			
			String version = packageInfo.versionName;
			
			// The whole versionName must match: 1.2.3 build 45 r678 keeps only 1.2.3, and other
			// formats pass through unchanged.
			Matcher m = Pattern.compile("(\\S+)\\s+build\\s+(\\S+)\\s+r(\\S+)").matcher(packageInfo.versionName);
			if (m.matches())
			{
				version = m.group(1);
			}
			
			File app  = new File(packageInfo.applicationInfo.publicSourceDir);
			applications.add(new Application("LanraRia Android", true, 2099167, new FileInfo(
					app.getParent(), app.getName(), version, new DateTime(installed
							.getTime()), new DateTime(lastUpdated.getTime()))));

			try
			{
				// With one application the result looks like [[{...}]]; a JSONException leaves the
				// outer array empty.
				result.put(new JSONArray(defaultGson.toJson(applications)));
			}
			catch (JSONException e)
			{
				// Ignore
			}
		}
		catch (PackageManager.NameNotFoundException e)
		{
			Log.e(LogTags.SITE_REMOTE, 6000, e.getMessage(), e);
		}

		return result;

	}

	class Application
	{
		/// <summary>
		/// The application name.
		/// </summary>
		public String name;

		/// <summary>
		/// True, if the application is configured to run, otherwise false.
		/// </summary>
		public boolean shouldRun;

		/// <summary>
		/// A bitwise combination of features and flags configured for the application.
		/// </summary>
		public int configuredFeatures;

		/// <summary>
		/// File information about the application package.
		/// </summary>
		public FileInfo fileInfo;

		public Application(String appName, boolean shouldRun, int configuredFeatures, FileInfo fileInfo)
		{
			this.name = appName;
			this.shouldRun = shouldRun;
			this.configuredFeatures = configuredFeatures;
			this.fileInfo = fileInfo;
		}

	}

}
