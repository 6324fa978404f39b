/*
 * Base for jobs the client runs on server request: subclasses implement RunMethod, while Run wraps
 * it with the parameter check, state tracking and error capture. A job gets its name at
 * construction, then its arguments, job index and connection through setters before Run is called.
 * After a failure the outcome is held in result, errorCode and errorMessage rather than in an
 * exception, so callers read those fields after Run returns.
 */
package com.lanraria.siteremote.jobs;

import java.util.Map;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.XMPPException;
import org.joda.time.DateTime;
import org.joda.time.format.DateTimeFormat;

/**
 * Base class for all job implementations.
 */
public abstract class Job
{

    /**
	 * Logger.
	 */
	private static Logger Log = Logger.getLogger("SiteRemote Client:Job");

	/**
	 * Job arguments.
	 */
	private Map<String, String> arguments;

	/**
	 * Job index (=id).
	 */
	private String jobIdx;

	/**
	 * Job name.
	 */
	private String name;

	/**
	 * Execution state.
	 */
	private ExecutionState state;

	/**
	 * Result.
	 */
	private Result result;

	/**
	 * Error code.
	 */
	private int errorCode;

	/**
	 * Error message
	 */
	private String errorMessage;

	/**
	 * Progress.
	 */
	private int progress;

	/**
	 * Command connection.
	 */
	protected ICommandConnection connection;

	/**
	 * Constructor.
	 *
	 * @param name Job name.
	 */
	protected Job(String name)
	{
		// A new job starts as NotRunning with an Ok result; errorCode and progress stay at 0 until
		// set.
		this.name = name;
		this.result = Result.Ok;
		this.state = ExecutionState.NotRunning;
	}

	/**
	 * Helper methods, converts strings
	 * to {@link org.joda.time.DateTime} object.
	 *
	 * @param value String
	 * @return {@link org.joda.time.DateTime} object.
	 */
	protected static DateTime DateTimeFromString(String value)
	{
        // This is a 24-hour pattern with no zone, so the value is read in the default zone. Text
        // that does not match the pattern makes parseDateTime throw IllegalArgumentException.
        String format = "yyyy-MM-dd HH:mm:ss";
		return DateTimeFormat.forPattern(format).parseDateTime(value);
	}

	/**
	 * Checks if job has all of the parameters is needs.
	 *
	 * @throws JobException {@link JobException} is thrown if there are not enough parameters for the job.
	 */
	protected void CheckForParameters() throws JobException {

		if (arguments == null) {
            throw new JobException(name,
              "Incomplete job information, Arguments missing.",
              0,
              Result.IncompleteJobInfo);
        }
	}

    /**
     * Checks if job requires showing the default maintenance screen.
     *
     * @return True if the maintenance screen is required.
     */
    public boolean IsMaintenanceScreenRequired()  {
        // The match is exact and case-sensitive, so "True" yields false.
        return arguments != null
                && arguments.containsKey("MaintenanceScreenRequired")
                && arguments.get("MaintenanceScreenRequired").equals("true");
    }

	/**
	 * Runs job.
	 *
	 * @param nextJob {@link ISuspendNextJob} - Interface
	 *                which can be used by job implementations to suspend next job.
	 * @return Execution result.
	 */
	public Boolean Run(ISuspendNextJob nextJob)
	{
		try {

			Log.debug("Starting job '" + getName() + "'");

			// Runs before the state changes, so a job with no arguments goes straight from
			// NotRunning to Completed with IncompleteJobInfo.
			CheckForParameters();

			state = ExecutionState.Running;

            // On success the state stays Running; subclasses set Completed themselves before
            // returning.
            return RunMethod(nextJob);
		}
		catch (JobException jobEx) {
			Log.debug("JobException executing command for job '" + name + "': " + jobEx.getMessage(), jobEx);

			state = ExecutionState.Completed;
			result = jobEx.getResult();
			errorCode = jobEx.getErrorCode();
			errorMessage = jobEx.getMessage();
		}
		catch (Exception ex) {
			Log.debug("Exception executing job '" + name + "': " + ex.getMessage(), ex);

			state = ExecutionState.Completed;
			errorMessage = ex.getMessage();

			// Command and XMPP failures are told apart from other errors, so communication
			// problems are reported as CommandFailed.
			if(ex instanceof XMPPException || ex instanceof CommandException)
				result = Result.CommandFailed;
			else
				result = Result.JobException;
		}

		// Failures are recorded rather than rethrown, so Run returns true on every error path, and
		// the caller must check result.
		return true;
	}

	/**
	 * Job implementation.
	 *
	 * @param nextJob {@link ISuspendNextJob} - Interface
	 *                which can be used by job implementations to suspend next job.
	 * @return Execution result.
	 * @throws JobException
	 * @throws CommandException
	 */
	protected abstract Boolean RunMethod(ISuspendNextJob nextJob) throws JobException, CommandException;

	/**
	 * Returns argument's value for specified argument name.
	 *
	 * @param argumentName Name of the argument.
	 * @param defaultValue Default value.
	 * @return Argument's value for specified argument name.
	 */
	public String getArgumentByName(String argumentName, String defaultValue)
	{

		if(   getArguments() != null
			  && getArguments().containsKey(argumentName)) {
            // A key present with a null value returns null, not defaultValue.
            return getArguments().get(argumentName);
        }

		return defaultValue;
	}

	public Map<String, String> getArguments() {
		return arguments;
	}

	public ICommandConnection getConnection() {
		return connection;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	public String getJobIdx() {
		return jobIdx;
	}

	public String getName() {
		return name;
	}

	public int getProgress() {
		return progress;
	}

	public Result getResult() {
		return result;
	}

	public ExecutionState getState() {
		return state;
	}

	/**
	 * Returns true if job has job index. (Periodic jobs don't have job index). <bt>
	 * This job index is used to inform the server about progress.
	 *
	 * @return True if job has job index, otherwise false.
	 */
	public Boolean hasJobIdx()
	{
		// An empty string counts as no index.
		return jobIdx != null && !jobIdx.isEmpty();
	}


	public void setArguments(Map<String, String> value) {
		arguments = value;
	}

	/**
	 * Sets connection.
	 *
	 * @param connection ICommandConnection.
	 */
	public void setConnection(ICommandConnection connection) {
		this.connection = connection;
	}

	public void setErrorCode(int value) {
		errorCode = value;
	}

	public void setErrorMessage(String value) {
		errorMessage = value;
	}

	public void setJobIdx(String jobIdx) {
		this.jobIdx = jobIdx;
	}

	public void setProgress(int progress) {
		this.progress = progress;
	}

	public void setResult(Result result) {
		this.result = result;
	}

	public void setState(ExecutionState state) {
		this.state = state;
	}
}
