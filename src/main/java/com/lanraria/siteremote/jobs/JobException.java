/*
 * Checked exception that carries the failing job's name, a Result, a numeric error code and an
 * optional inner throwable alongside the message. The shorter constructors chain to the
 * five-argument one, with the error code defaulting to 0 and the inner exception to null. Setters
 * let the name, code and result be changed after construction.
 */
package com.lanraria.siteremote.jobs;

public class JobException extends Exception {
    private String jobName;
    private Result result;
    private int errorCode;
    /**
     * Kept only in its own field and never handed to super, so it is reachable through
     * getInnerException rather than as the exception's cause.
     */
    private Throwable innerException;

    public JobException(String jobName, String message, int errorCode, Result result, Throwable innerException) {
        super(message);
        this.jobName = jobName;
        this.errorCode = errorCode;
        this.result = result;
        this.innerException = innerException;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public Throwable getInnerException() {
        return innerException;
    }

    public String getJobName() {
        return jobName;
    }

    public Result getResult() {
        return result;
    }

	private static final long serialVersionUID = 8815729605226241550L;

	public void setErrorCode(int errorCode) {
        this.errorCode = errorCode;
    }

    public void setJobName(String jobName) {
        this.jobName = jobName;
    }

    public void setResult(Result result) {
        this.result = result;
    }

	public JobException(String jobName, String message, int errorCode, Result result) {
		this(jobName, message, errorCode, result, null);
	}
	
	public JobException(String jobName, String message, Result result) {
        this(jobName, message, 0, result, null);
    }

    public JobException(String jobName, String message, Result result, Throwable innerException) {
        this(jobName, message, 0, result, innerException);
    }
}
