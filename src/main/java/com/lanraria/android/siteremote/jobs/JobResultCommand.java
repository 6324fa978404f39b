/*
 * Sends one job's idx, progress, result, error code, state and error message as a sendJobResult
 * command. The values are copied from a Job or given directly. hasToBeRemoved tells the sender
 * whether complete ran, and JobLoop uses it to decide when to drop a job from storage.
 */
package com.lanraria.android.siteremote.jobs;

import org.json.JSONArray;

/*
 * Contains generic information for the server about received command.
 */
public class JobResultCommand extends Command {
	private String jobIdx;
	private int progress;
	private Result result;
	private String errorMessage;
	private int errorCode;
	private ExecutionState state;
	private Boolean hasToBeRemoved = false;
	
	public JobResultCommand(String jobIdx, int progress, Result result,	String errorMessage,	int errorCode,
			ExecutionState state) {
		super("sendJobResult", 1);
		this.jobIdx = jobIdx;
		this.progress = progress;
		this.result = result;
		this.errorMessage = errorMessage;
		this.errorCode = errorCode;
		this.state = state;
	}
	
	public JobResultCommand(Job job) {
		this(job.getJobIdx(),
			job.getProgress(),
			job.getResult(),
			job.getErrorMessage(),
			job.getErrorCode(),
			job.getState());
	}
	
	public boolean hasToBeRemoved() {
		return hasToBeRemoved;
	}

	@Override
	public JSONArray getData() {
		// The flag is cleared whenever the payload is built and is set only in complete. After a
		// send, it is therefore true only if complete ran after the payload was built.
		hasToBeRemoved = false;
		JSONArray data = new JSONArray();
		// The element order is fixed: idx, progress, result as an integer, error code, state name,
		// error message.
		data.put(jobIdx);
		data.put(progress);
		data.put(result.toInteger());
		data.put(errorCode);
		data.put(state.toString());
		data.put(errorMessage);
		return data;
	}
	
	@Override
	public void complete(Object stateObject, Object dataObject) throws CommandException {
		super.complete(stateObject, dataObject);
		hasToBeRemoved = true;
	}

}
