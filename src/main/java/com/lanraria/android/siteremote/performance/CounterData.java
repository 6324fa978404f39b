/*
 * Pairs a counter definition with its array of samples. toString shows the definition and the
 * sample count, and counts a null array as zero.
 */
package com.lanraria.android.siteremote.performance;

public class CounterData {
	public final CounterDefinition CounterDefinition;
	public final CounterSample[] Data;
	
	public CounterData(CounterDefinition counter, CounterSample[] samples) {
		this.CounterDefinition = counter;
		this.Data = samples;
	}

	@Override
	public String toString() {
		return CounterDefinition.toString() + " (" + (Data != null ? Data.length : 0) + ")";
	}
}
