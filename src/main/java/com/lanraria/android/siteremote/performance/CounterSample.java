package com.lanraria.android.siteremote.performance;

import org.joda.time.DateTime;

/**
 * Represents a single sample
 */
public class CounterSample {
	/**
	 * Time at which the sample was taken
	 */
	public final DateTime TimeStamp;
	/**
	 * Value of the sample
	 */
	public final float Value;

	/**
	 * Create a counter sample
	 */
	public CounterSample(DateTime timeStamp, float value) {
		// Both fields are final, so a sample never changes after creation.
		this.TimeStamp = timeStamp;
		this.Value = value;
	}
}
