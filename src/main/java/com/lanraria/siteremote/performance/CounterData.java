package com.lanraria.siteremote.performance;

/**
 * Pairs a counter definition with its samples; toString shows the definition and the sample count,
 * counting a null array as 0.
 */
public class CounterData
{
	public CounterData(CounterDefinition counterDefinition, CounterSample[] data)
	{
		CounterDefinition = counterDefinition;
		Data = data;
	}

	public final CounterDefinition CounterDefinition;
	public final CounterSample[] Data;

	@Override
	public String toString()
	{
		return CounterDefinition.toString() + " (" + (Data != null ? Data.length : 0) + ')';
	}
}
