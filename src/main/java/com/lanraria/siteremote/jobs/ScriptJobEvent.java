package com.lanraria.siteremote.jobs;

/**
 * Asks the page's script-job module to start (abort false) or abort a script job.
 */
public class ScriptJobEvent {
	private final String id;
	private final String script;
	private final boolean abort;

	public ScriptJobEvent(String id, String script, boolean abort) {
		this.id = id;
		this.script = script;
		this.abort = abort;
	}

	public String getId() {
		return id;
	}

	public String getScript() {
		return script;
	}

	public boolean getAbort() {
		return abort;
	}
}
