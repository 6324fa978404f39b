/*
 * Reports whether the last backLogSize calls all fell within maxAge milliseconds.
 */
package com.lanraria.core;

import android.os.SystemClock;

public class RateLimiter {
	volatile int index = 0;
	volatile long[] timestamps;
	long maxAge = 3000;

	public RateLimiter(int backLogSize, long maxAge) {
		this.timestamps = new long[backLogSize];
		this.maxAge = maxAge;
	}

	/**
	 * Records the current time in the next ring slot, then returns true only if every slot was
	 * written within the last maxAge ms. Slots start at 0, so the first backLogSize calls usually
	 * return false. For example, with size 3 and maxAge 3000, calls at 10000, 11000 and 12000
	 * return true on the third.
	 */
	synchronized public boolean tryAcquire() {
		index = (index + 1) % timestamps.length;
		final long now = SystemClock.uptimeMillis();
		timestamps[index] = now;
		for (int i = 0; i < timestamps.length; i += 1) {
			if (now - maxAge > timestamps[i])
				return false;
		}
		return true;
	}
}
