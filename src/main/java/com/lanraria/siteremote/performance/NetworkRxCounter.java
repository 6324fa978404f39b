/*
 * Per-second rate of received bytes: column 0 summed over interfaces.
 */
package com.lanraria.siteremote.performance;

public class NetworkRxCounter extends NetworkCounterBase
{
	public NetworkRxCounter(
			CounterDefinition counterDefinition)
	{
		super(counterDefinition);
	}

	@Override
	protected long getValue()
	{
		return readSum(0);
	}

}
