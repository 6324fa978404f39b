/*
 * Reports memory used by the current process, taken from DeviceInfo.readProcessMemory or, when
 * that gives nothing, from ActivityManager's process memory info. It needs no setup, so both
 * initialization methods just return true.
 */
package com.lanraria.android.siteremote.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.lanraria.android.environment.DeviceInfo;

public class ProcessMemoryUsageCounter extends CounterBase {
	private Context context;
	private int[] pids;

	public ProcessMemoryUsageCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context;
		pids =  new int [] {android.os.Process.myPid()};
	}

	@Override
	public boolean isInitialized() {
		return true;
	}

	@Override
	public float nextValue() {
		long[] memoryPair = DeviceInfo.readProcessMemory(pids[0]);
		
		float memory = 0;
		// A null result or -1 in the first slot selects the ActivityManager fallback.
		if (memoryPair == null || memoryPair[0] == -1) {
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
	    	Debug.MemoryInfo[] memInfos = am.getProcessMemoryInfo(pids);
	    	
	    	
	    	if (0 < memInfos.length) {
	    		// getTotalPrivateDirty is in kilobytes, so multiplying by 1024 gives bytes; an
	    		// empty result leaves 0.
	    		memory = memInfos[0].getTotalPrivateDirty() * 1024;
	    	}
		}
		else {
			memory = memoryPair[0];
		}
		
		return memory;
	}

	@Override
	public boolean tryInitialize() {
		return true;
	}

}
