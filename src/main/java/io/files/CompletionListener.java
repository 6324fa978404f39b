package io.files;

/**
 * Callback for a finished operation. Any extra values are passed in additionalParams.
 */
public interface CompletionListener {
	/**
	 * Reports the completion of an operation.
	 * @param error an exception
	 * @param additionalParams additional parameters
	 */
	void Completed(Exception error, Object... additionalParams);
}
