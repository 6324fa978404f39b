/*
 * Reports the percentage of all CPU time spent in system mode between consecutive calls, starting
 * from the inherited prevInfo snapshot. The first call, or one after a failed initial read, only
 * stores a snapshot and returns 0.
 */
package com.lanraria.android.siteremote.performance;

import java.io.IOException;

public class SystemCpuTimeCounter extends CpuTimeCounter {
	
	public SystemCpuTimeCounter(CounterDefinition counterDefinition) {
		super(counterDefinition);
	}

	@Override
	public float nextValue() {
		float procent = 0;
		
		if (prevInfo == null) {
			try {
				prevInfo = readUsage();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		else {
			long prevTotal = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
			 
			long prevSystem = prevInfo.system;
			
			try {
				prevInfo = readUsage();
			} catch (IOException e) {
				e.printStackTrace();
				return procent;
			}
	
			long total = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
					
			long system = prevInfo.system;
			
			// If the totals did not move, 0 is returned instead of dividing by zero.
			procent = total - prevTotal != 0 
					  ? ((float) (system - prevSystem) / (float) (total - prevTotal) ) * 100
					      : 0;
		}
		return procent;
	}

}
