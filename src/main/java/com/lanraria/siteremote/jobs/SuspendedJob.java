package com.lanraria.siteremote.jobs;

import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.joda.time.Duration;

/**
 * Stands for a job that requires the user to be idle ("UserIdleRequired" = "true"): it waits in the
 * job manager, paused, until the screen saver runs and {@link JobLoop} creates the real job. After
 * "UserIdleTimeout" seconds (default one day, also for a value that is not a number) it is aborted
 * with {@link Result#Timeout}. {@link XmlJobManager} keeps it under the name "Suspended:" and the
 * name of the job it stands for.
 */
public class SuspendedJob extends PersistentJob {

	public static final String NamePrefix = "Suspended:";

	private final String nameOfJobToSuspend;
	private final DateTime created = new DateTime();

	public SuspendedJob(String nameOfJobToSuspend) {
		super(NamePrefix + nameOfJobToSuspend);
		this.nameOfJobToSuspend = nameOfJobToSuspend;
	}

	public static boolean IsUserIdleRequired(Map<String, String> arguments) {
		return arguments != null && "true".equals(arguments.get("UserIdleRequired"));
	}

	public String getNameOfJobToSuspend() {
		return nameOfJobToSuspend;
	}

	public boolean isTimedOut() {
		long seconds = NumberUtils.toLong(getArgumentByName("UserIdleTimeout", "86400"), 86400);
		return new DateTime().isAfter(created.plus(Duration.standardSeconds(seconds)));
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob nextJob) {
		setState(ExecutionState.Paused);
		return true;
	}

	/**
	 * A loaded suspended job goes on waiting for an idle user; it is not run again after a load.
	 */
	@Override
	public boolean isStartedAfterLoad() {
		return true;
	}
}
