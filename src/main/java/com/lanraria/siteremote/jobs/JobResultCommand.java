/*
 * Command named sendJobResult that reports one job's index, progress, result code, error code,
 * state name and message to the server as a six-element JSON array. getData clears hasToBeRemoved
 * and complete sets it, so after a send the flag shows whether the server acknowledged it. JobLoop
 * uses that flag to decide whether to drop the job.
 */
package com.lanraria.siteremote.jobs;

import org.json.JSONArray;

public class JobResultCommand extends Command {
    private ExecutionState state;
    private int errorCode;
    private String errorMessage;
    private Result result;
    private String jobIdx;
    private int progress;
    private Boolean hasToBeRemoved = false;

    @Override
    public void complete(Object result, Object error) throws CommandException {
        super.complete(result, error);
        hasToBeRemoved = true;
    }

    /**
     * Copies the job's current values at construction; later changes to the job are not reflected
     * in this command.
     */
    public JobResultCommand(Job job) {
        this(job.getJobIdx(), job.getProgress(), job.getResult(), job.getErrorMessage(), job.getErrorCode(), job.getState());
    }

    @Override
    public JSONArray getData() {
        hasToBeRemoved = false;
        JSONArray data = new JSONArray();
        data.put(jobIdx);
        data.put(progress);
        // result and state must be non-null here, because toInteger and toString are called on
        // them directly.
        data.put(result.toInteger());
        data.put(errorCode);
        data.put(state.toString());
        data.put(errorMessage);
        return data;
    }

    public boolean hasToBeRemoved() {
        return hasToBeRemoved;
    }

    public JobResultCommand(String jobIdx, int progress, Result result, String errorMessage, int errorCode, ExecutionState state) {
        super("sendJobResult", 1);

        this.jobIdx = jobIdx;
        this.progress = progress;
        this.result = result;
        this.errorMessage = errorMessage;
        this.errorCode = errorCode;
        this.state = state;
    }
}
