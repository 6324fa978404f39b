/*
 * Reports this process's share of all CPU time since the previous call, as a percentage. It pairs
 * the system-wide sample in the inherited prevInfo with a per-process sample for its own pid. Each
 * call replaces both snapshots with fresh reads, so the next call measures from there.
 */
package com.lanraria.android.siteremote.performance;

import com.lanraria.android.environment.ProcessCpuUsage;
import com.lanraria.android.environment.ProcessStatReader;

import java.io.IOException;

public class ProcessCpuTimeCounter extends CpuTimeCounter {

	private long pid;
	private ProcessCpuUsage prevProcessInfo;

	public ProcessCpuTimeCounter(CounterDefinition counterDefinition) {
		super(counterDefinition);
		
		pid = android.os.Process.myPid();
		
		try {
			prevProcessInfo = readProcessUsage();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private ProcessCpuUsage readProcessUsage() throws IOException {
		return ProcessStatReader.read(pid);
	}


	@Override
	public float nextValue() {
		boolean init = false;
		float procent = 0;
		// A missing snapshot is taken now and the call returns 0, because a delta needs two
		// samples.
		if (prevInfo == null) {
			try {
				prevInfo = readUsage();
				init = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (prevProcessInfo == null) {
			try {
				prevProcessInfo = readProcessUsage();
				init = true;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		if (init || prevInfo == null || prevProcessInfo == null) {
			procent = 0;
		}
		else {
			long prevTotal = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
			
			long prevProcessTime = prevProcessInfo.cpuTime;
	
			try {
				prevInfo = readUsage();
				prevProcessInfo = readProcessUsage();
			} catch (IOException e) {
				e.printStackTrace();
				return procent;
			}
	
			long total = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
					
			long processTime = prevProcessInfo.cpuTime;
			
			// Example: process time grew by 5 while the seven summed fields grew by 200, giving
			// 2.5.
			procent = ((float) (processTime - prevProcessTime) / (float) (total - prevTotal)) * 100;
		}

		return procent;
	}

}
