/*
 * Reports the overall CPU busy percentage between consecutive calls. Busy is the sum of the seven
 * time fields minus idle, compared across the inherited prevInfo snapshot and a fresh read. The
 * first call only stores a snapshot and returns 0.
 */
package com.lanraria.android.siteremote.performance;

import java.io.IOException;

public class TotalCpuTimeCounter extends CpuTimeCounter {
	
	public TotalCpuTimeCounter(CounterDefinition counterDefinition) {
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
			long prevBusy = prevTotal - prevInfo.idle; 
			
			try {
				prevInfo = readUsage();
			} catch (IOException e) {
				e.printStackTrace();
				return procent;
			}
	
			long total = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
			long busy = total - prevInfo.idle;
			
			// Example: total grew by 400 and idle by 300, so busy grew by 100, giving 25; zero
			// growth returns 0.
			procent = total - prevTotal != 0 
					  ? ((float) (busy - prevBusy) / (float) (total - prevTotal)) * 100
					      : 0;
		}
		return procent;
	}

}
