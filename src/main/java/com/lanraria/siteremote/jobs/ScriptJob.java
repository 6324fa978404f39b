package com.lanraria.siteremote.jobs;

import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;

import org.apache.commons.lang3.StringUtils;

/**
 * Runs the argument "script" on the page that registered for script jobs
 * (siteRemote.scriptJob): posts a {@link ScriptJobEvent} with the job's idx and completes when the
 * page's {@link ScriptJobResult} for that idx comes, with the script's return value as error code
 * and its error, if any, as the job's error. Until then the job runs on, and the job loop sends its
 * result once it has completed.
 */
public class ScriptJob extends Job {
	public static final String Name = "Script";

	private final EventBusDispatcher eventBus;

	public ScriptJob(EventBusDispatcher eventBus) {
		super(Name);
		this.eventBus = eventBus;
	}

	@Override
	protected Boolean RunMethod(ISuspendNextJob nextJob) throws JobException {
		if (!getArguments().containsKey("script")) {
			throw new JobException(Name, "Argument \"script\" missing.", 0, Result.IncompleteJobInfo);
		}
		eventBus.register(this);
		eventBus.post(new ScriptJobEvent(getJobIdx(), getArguments().get("script"), false));
		return true;
	}

	@Subscribe
	public void onScriptJobResult(ScriptJobResult scriptResult) {
		if (!StringUtils.equals(scriptResult.getId(), getJobIdx())) {
			return;
		}
		eventBus.unregister(this);
		setErrorCode(scriptResult.getReturnValue());
		if (StringUtils.isNotEmpty(scriptResult.getError())) {
			setResult(Result.JobException);
			setErrorMessage(scriptResult.getError());
		}
		setState(ExecutionState.Completed);
	}
}
