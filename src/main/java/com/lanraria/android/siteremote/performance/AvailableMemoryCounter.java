/*
 * Reports one entry of the array from DeviceInfo.getMemoryInfo as the counter value, or 0 when no
 * array comes back. It needs no setup, so initialization always succeeds.
 */
package com.lanraria.android.siteremote.performance;

import android.content.Context;

import com.lanraria.android.environment.DeviceInfo;

public class AvailableMemoryCounter extends CounterBase {
	private Context context;
	public AvailableMemoryCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context;
	}

	@Override
	public float nextValue() {
		long[] m = DeviceInfo.getMemoryInfo(context);
		return m == null ? 0.0F : m[2];
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public boolean tryInitialize() {
		return true;
	}
}
