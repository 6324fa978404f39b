/*
 * Counter that reads its value on demand from SystemInfo.readMemoryInfo; it needs no setup, so
 * initialization always reports success.
 */
package com.lanraria.siteremote.performance;

import android.content.Context;

import device.stats.SystemInfo;

public class AvailableMemoryCounter extends CounterBase
{
	private Context context;

	public AvailableMemoryCounter(Context context,
			CounterDefinition counterDefinition)
	{
		super(counterDefinition);
		this.context = context;
	}

	@Override
	public boolean isInitialized()
	{
		return true;
	}

	@Override
	public float nextValue()
	{
		// Returns the element at index 2 of the array as a float, or 0 when no array is available.
		long[] memoryInfo = SystemInfo.readMemoryInfo(context);
		if (memoryInfo == null)
		{
			return 0;
		} else {
			return memoryInfo[2];
		}
	}

	@Override
	public boolean tryInitialize()
	{
		return true;
	}
}
