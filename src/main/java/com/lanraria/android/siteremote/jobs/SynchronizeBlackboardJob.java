package com.lanraria.android.siteremote.jobs;

import com.lanraria.android.siteremote.blackboard.IBlackboardManager;

import org.apache.a.a.e;

public class SynchronizeBlackboardJob extends Job {

	public SynchronizeBlackboardJob(IBlackboardManager blackboardManager) {
		super("SynchronizeBlackboard");

		if (blackboardManager == null)
			throw new IllegalArgumentException("blackboardManager");

		this.blackboardManager = blackboardManager;
	}

	@Override
	protected Boolean RunMethod() throws JobException {

        Long minVersion = null;

        // min-version is optional; without it the full blackboard is sent. A non-numeric value
        // throws NumberFormatException.
        if (getArguments().containsKey("min-version")) {
            minVersion = Long.parseLong(getArguments().get("min-version"));
        }

		String prefix = getArguments().get("prefix");

		if (e.a((CharSequence) prefix)) {
			throw new JobException("SynchronizeBlackboardJob", "Argument 'prefix' missing.", 0, Result.IncompleteJobInfo);
		}

		// Server-to-client changes always use the fixed prefix "StC.".
		SynchronizeBlackboardCommand command = new SynchronizeBlackboardCommand(blackboardManager, prefix, minVersion, "StC.");

		this.getConnection().sendCommand(command);

        setProgress(Integer.MAX_VALUE);
		this.setState(ExecutionState.Completed);

		return true;
	}
	
	private IBlackboardManager blackboardManager;
}
