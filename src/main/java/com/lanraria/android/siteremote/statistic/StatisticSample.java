/*
 * Immutable pair of a time stamp and an untyped value whose runtime type must match its stream's
 * value type; the copy constructor rejects null.
 */
package com.lanraria.android.siteremote.statistic;

import org.joda.time.DateTime;

public class StatisticSample {

	public final DateTime TimeStamp;
	public final Object   Value;
	
	public StatisticSample(StatisticSample sample) {

		if (sample == null)
			throw new IllegalArgumentException("sample");
		
		this.TimeStamp = sample.TimeStamp;
		this.Value = sample.Value;

	}
	
	public StatisticSample(DateTime timeStamp, Object value) {
		this.TimeStamp = timeStamp;
		this.Value = value;
	}
	
}
