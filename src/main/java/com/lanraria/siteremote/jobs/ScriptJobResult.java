package com.lanraria.siteremote.jobs;

/**
 * The page's answer to a script job: its id, the script's return value and an error text.
 */
public class ScriptJobResult {
	private final String id;
	private final int returnValue;
	private final String error;

	public ScriptJobResult(String id, int returnValue, String error) {
		this.id = id;
		this.returnValue = returnValue;
		this.error = error;
	}

	public String getId() {
		return id;
	}

	public int getReturnValue() {
		return returnValue;
	}

	public String getError() {
		return error;
	}
}
