package com.lanraria.siteremote.jobs;

import com.lanraria.siteremote.RemoteLogHandler;

/**
 * Sends the buffered remote log to the server ("sendLog"), batch by batch, until none is left.
 */
public class LogFileJob extends Job {
	private static final int maxCountToSave = 10000;
	private static final int maxCountToSend = 100;

	private final RemoteLogHandler logHandler;

	public LogFileJob(RemoteLogHandler logHandler) {
		super("LogFile");
		this.logHandler = logHandler;
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob nextJob) throws JobException, CommandException {
		while (connection.sendCommand(new LogFileCommand(logHandler, maxCountToSave, maxCountToSend, null, null))) {
		}
		setProgress(Integer.MAX_VALUE);
		setState(ExecutionState.Completed);
		return true;
	}
}
