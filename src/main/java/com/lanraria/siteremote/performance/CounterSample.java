/*
 * Immutable pair of a timestamp and a float value, one counter reading.
 */
package com.lanraria.siteremote.performance;

import org.joda.time.DateTime;

public class CounterSample
{
	public final DateTime TimeStamp;
	public final float Value;

	public CounterSample(DateTime timeStamp, float value)
	{
		this.TimeStamp = timeStamp;
		this.Value = value;
	}
}
