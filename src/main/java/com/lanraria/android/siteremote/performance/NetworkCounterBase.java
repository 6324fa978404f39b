/*
 * Turns the cumulative byte total from getValue into a rate in bytes per second between
 * consecutive nextValue calls. The first baseline is taken when the object is created.
 */
package com.lanraria.android.siteremote.performance;

public abstract class NetworkCounterBase extends CounterBase {

	protected long prevTime = System.currentTimeMillis();
	protected long prevValue = getValue();

	public NetworkCounterBase(CounterDefinition counterDefinition) {
		super(counterDefinition);
	}

	@Override
	public float nextValue() {
		long newTime = System.currentTimeMillis();
		long newValue = getValue();
		float value;
		if (newTime == prevTime) {
			value = 0.0F;
		} else {
			// Example: 5000 more bytes over 2000 ms gives 5000 / 2.0 = 2500 bytes per second.
			value = (newValue - prevValue) / (((float) (newTime - prevTime)) * 0.001F);
			prevTime = newTime;
			prevValue = newValue;
		}
		return value;
	}

	protected abstract long getValue();
	
	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public boolean tryInitialize() {
		return true;
	}
}
