/*
 * Computes a time-weighted average of a float that changes at irregular moments. Each addValue
 * credits the previous value for the seconds it was held, and getAvgValueAndRestart closes the
 * current interval, returns the average and starts a new one.
 */
package com.lanraria.android.siteremote.performance;

import org.joda.time.DateTime;

public class PerformanceValueAccumulator {
	
	private float lastValue;
	private DateTime lastValueStamp;
	
	private float accValue = 0;
	private float accTimeInSec = 0;
	private Object syncRoot = new Object();

	public PerformanceValueAccumulator(float initialValue) {
		lastValue = initialValue;
		lastValueStamp = new DateTime();
	}
	
	public void addValue(float value) {
		
		DateTime now = new DateTime();
		synchronized(syncRoot) {
			// If no milliseconds have passed, the old value gets no weight and is simply replaced.
			if (now.getMillis() > lastValueStamp.getMillis()) {
				float timeDelta = (float)(now.getMillis() - lastValueStamp.getMillis()) / 1000;
				
				accTimeInSec += timeDelta;
				accValue += timeDelta * lastValue;
			}
		
			lastValue = value;
			lastValueStamp = now;
		}
	}
	
	public float getAvgValueAndRestart() {
		synchronized(syncRoot) {
			// Credits lastValue up to now; re-entering syncRoot works because Java monitors are
			// reentrant. Example: start at 10, add 20 after 2 s, read 3 s later: (2*10 + 3*20) / 5
			// = 16.
			addValue(this.lastValue);
			
			float avg = 0;
			if (accTimeInSec > 0) {
				avg = accValue / accTimeInSec;
			}
			
			accTimeInSec = 0;
			accValue = 0;
			
			return avg;
		}
	}
	
	public float getDurationInMin() {
		return (float)accTimeInSec / 60;
	}
}
