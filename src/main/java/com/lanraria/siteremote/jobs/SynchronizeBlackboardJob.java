/*
 * Runs one blackboard synchronization: it reads the required prefix and the optional min-version
 * from the job arguments, builds a SynchronizeBlackboardCommand with them, sends it on the job's
 * connection, and then marks the job completed.
 */
package com.lanraria.siteremote.jobs;

import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;

import org.apache.commons.lang3.StringUtils;

public class SynchronizeBlackboardJob extends Job {

	public SynchronizeBlackboardJob(BlackboardManagerInterface blackboardManager) {
		super("SynchronizeBlackboard");

		if (blackboardManager == null)
			throw new IllegalArgumentException("blackboardManager");

		this.blackboardManager = blackboardManager;
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob nextJob) throws JobException, CommandException {

        Long minVersion = null;

        // min-version is optional; without it the full blackboard is sent. A non-numeric value
        // throws NumberFormatException.
        if (getArguments().containsKey("min-version")) {
            minVersion = Long.parseLong(getArguments().get("min-version"));
        }

		String prefix = getArguments().get("prefix");

		if (StringUtils.isEmpty(prefix)) {
			// A missing or empty prefix stops the job before any command is built or sent,
			// reporting IncompleteJobInfo.
			throw new JobException("SynchronizeBlackboardJob", "Argument 'prefix' missing.", 0, Result.IncompleteJobInfo);
		}

		// Server-to-client changes always use the fixed prefix "StC.".
		SynchronizeBlackboardCommand command = new SynchronizeBlackboardCommand(blackboardManager, prefix, minVersion, "StC.");

		this.getConnection().sendCommand(command);

        // Progress is set to its maximum before the state moves to Completed, and the method
        // returns true right after sending.
        setProgress(Integer.MAX_VALUE);
		this.setState(ExecutionState.Completed);

		return true;
	}
	
	private BlackboardManagerInterface blackboardManager;
}
