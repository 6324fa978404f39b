/*
 * Reports seconds since boot from SystemClock.uptimeMillis, which excludes deep sleep, and needs
 * no setup.
 */
package com.lanraria.android.siteremote.performance;

import android.os.SystemClock;

public class UptimeCounter extends CounterBase {
	public UptimeCounter(CounterDefinition counterDefinition) {
		super(counterDefinition);
	}
	
	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public float nextValue() {
		long milis = SystemClock.uptimeMillis();
		return (float)milis / (float)1000;
	}

	@Override
	public boolean tryInitialize() {
		return true;
	}

}
