/*
 * JavaScript event named ProcessCompleted that passes exit code, output and error, in that order,
 * to <base>.onProcessCompleted.
 */
package com.lanraria.android.events;

import java.util.ArrayList;
import java.util.List;

public class ProcessCompletedEvent extends JavaScriptEventObject {

	List<Object> params = new ArrayList<Object>();
	
	public ProcessCompletedEvent(Object source, int exitCode, String output, String error) {
		super(source);
		// The exit code is boxed to Integer, so toJson writes it as a number; a null output or
		// error is sent as null.
		params.add(0, exitCode);
		params.add(1, output);
		params.add(2, error);
	}

	@Override
	public List<Object> getParams() {
		return params;
	}

	@Override
	public String getName() {
		return "ProcessCompleted";
	}

}
