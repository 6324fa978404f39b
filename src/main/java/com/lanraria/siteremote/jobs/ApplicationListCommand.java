/*
 * Reports this app's own package as a one-entry application list. getData reads the install and
 * update times and APK path from the PackageManager, trims a fixed version string to the part
 * before "build", wraps these in an Application entry and serializes the list with the shared
 * Gson. The serialized list is put as a single element of the returned JSONArray; a missing
 * package is logged and returns an empty array.
 */
package com.lanraria.siteremote.jobs;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lanraria.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONException;

public class ApplicationListCommand extends Command {

	Context context;

	/**
	 * Gson turns these field names into the JSON keys of each list entry.
	 */
	private class Application {
		public String name;
		public boolean shouldRun;
		public int configuredFeatures;
		public FileInfo fileInfo;

		public Application(String name, boolean shouldRun,
				int configuredFeatures, FileInfo fileInfo) {
			this.name = name;
			this.shouldRun = shouldRun;
			this.configuredFeatures = configuredFeatures;
			this.fileInfo = fileInfo;
		}
	}

	public ApplicationListCommand(Context context, String name, int version) {
		super(name, version);
		this.context = context;
	}

	@Override
	public JSONArray getData() throws CommandException {
		String webRemoteExtensionVersionString = "2.11 build 8554";
		JSONArray jArray = new JSONArray();
		List<Application> appList = new ArrayList<Application>(
				0);

		PackageManager pm = context.getPackageManager();
		PackageInfo info;
		try {
			info = pm.getPackageInfo(context.getPackageName(), 0);
			Calendar lastModified = Calendar.getInstance();
			Calendar firstCreated = Calendar.getInstance();
			lastModified.setTimeInMillis(info.lastUpdateTime);
			firstCreated.setTimeInMillis(info.firstInstallTime);

			// Matches "version build number"; for "2.11 build 8554" group 1 is "2.11", which
			// replaces the string, and without a match the full string is kept.
			Pattern pattern = Pattern
					.compile("(\\S+)\\s+build\\s+(\\S+)");
			Matcher matcher = pattern
					.matcher(webRemoteExtensionVersionString);
			if (matcher.matches()) {
				webRemoteExtensionVersionString = matcher.group(1);
			}

			// publicSourceDir is the installed APK path; its parent directory and file name become
			// FileInfo's first two arguments.
			File totalFile = new File(info.applicationInfo.publicSourceDir);

			appList.add(new Application("LanraRia Android", true, 2099167,
					new FileInfo(totalFile.getParent(), totalFile.getName(),
							webRemoteExtensionVersionString, new DateTime(
									firstCreated.getTime()), new DateTime(
									lastModified.getTime()))));
			try {
				// put adds the whole list as one element, so the result looks like [[{...}]]; a
				// JSONException leaves jArray empty.
				JSONArray results= new JSONArray(defaultGson.toJson(appList));
				jArray.put(results);
			} catch (JSONException e) {
				
			}
		} catch (PackageManager.NameNotFoundException e) {
			Log.getInstance().errorWithThrowable(Log.AppNames.siteRemoteClient, 6000, e.getMessage(), e);
		}

		
		return jArray;
	}
}
