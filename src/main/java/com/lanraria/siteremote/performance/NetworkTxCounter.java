/*
 * Per-second rate of transmitted bytes: column 8 summed over interfaces.
 */
package com.lanraria.siteremote.performance;

public class NetworkTxCounter extends NetworkCounterBase
{
	public NetworkTxCounter(
			CounterDefinition counterDefinition)
	{
		super(counterDefinition);
	}

	@Override
	protected long getValue() {
		return readSum(8);
	}

}
