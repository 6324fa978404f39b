package com.lanraria.siteremote.jobs;

import android.content.Context;

import com.lanraria.siteremote.ServerLoginManager;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.joda.time.Duration;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Asks the server for the next job ("getNextJob", with the supported job names on the first
 * request of a loop). The answer is null when there is none, or {name, idx, arguments} and an
 * optional "login-interval" in seconds for {@link ServerLoginManager}.
 */
public class NextJobCommand extends Command {

	public static class JobDescription {
		public String Name;
		public Map<String, String> Arguments;
		public String JobIdx;
	}

	private final String[] supportedJobs;
	private final ServerLoginManager serverLoginManager;
	private JobDescription jobDescription;

	public NextJobCommand(Context context, String[] supportedJobs, ServerLoginManager serverLoginManager) {
		super("getNextJob", 1);
		this.supportedJobs = supportedJobs;
		this.serverLoginManager = serverLoginManager;
	}

	@Override
	public JSONArray getData() {
		JSONArray data = new JSONArray();
		data.put(supportedJobs != null ? new JSONArray(java.util.Arrays.asList(supportedJobs)) : JSONObject.NULL);
		return data;
	}

	@Override
	public void complete(Object result, Object error) throws CommandException {
		super.complete(result, error);
		if (!(result instanceof JSONObject)) {
			return;
		}
		JSONObject job = (JSONObject) result;
		if (job.has("login-interval") && serverLoginManager != null) {
			serverLoginManager.checkLoginIn(Duration.standardSeconds(job.optLong("login-interval")));
		}
		if (!job.has("name")) {
			return;
		}
		JobDescription description = new JobDescription();
		description.Name = job.optString("name");
		description.JobIdx = job.isNull("idx") ? null : job.optString("idx");
		description.Arguments = new HashMap<String, String>();
		JSONObject arguments = job.optJSONObject("arguments");
		if (arguments != null) {
			for (Iterator<String> keys = arguments.keys(); keys.hasNext();) {
				String key = keys.next();
				description.Arguments.put(key, arguments.optString(key));
			}
		}
		jobDescription = description;
	}

	public JobDescription getJobDescription() {
		return jobDescription;
	}
}
