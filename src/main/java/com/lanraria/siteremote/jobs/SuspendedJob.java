package com.lanraria.siteremote.jobs;

import java.util.Map;

import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Stands for a job that requires the user to be idle ("UserIdleRequired" = "true"): it waits in the
 * job manager, paused, until the screen saver runs and {@link JobLoop} creates the real job. After
 * "UserIdleTimeout" seconds (default one day) it is aborted with {@link Result#Timeout}.
 */
public class SuspendedJob extends Job {

	private final String nameOfJobToSuspend;
	private final DateTime created = new DateTime();

	public SuspendedJob(String nameOfJobToSuspend) {
		super("Suspended");
		this.nameOfJobToSuspend = nameOfJobToSuspend;
	}

	public static boolean IsUserIdleRequired(Map<String, String> arguments) {
		return arguments != null && "true".equals(arguments.get("UserIdleRequired"));
	}

	public String getNameOfJobToSuspend() {
		return nameOfJobToSuspend;
	}

	public boolean isTimedOut() {
		long seconds = Long.parseLong(getArgumentByName("UserIdleTimeout", "86400"));
		return new DateTime().isAfter(created.plus(Duration.standardSeconds(seconds)));
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob nextJob) {
		setState(ExecutionState.Paused);
		return true;
	}
}
