/*
 * Reports time since boot in seconds from SystemClock.uptimeMillis, which does not count deep
 * sleep; no setup is needed.
 */
package com.lanraria.siteremote.performance;

import android.os.SystemClock;

public class UptimeCounter extends CounterBase {
    public UptimeCounter(CounterDefinition instance) {
        super(instance);
    }

    @Override
    public float nextValue() {
        // Example: 90500 ms gives 90.5.
        return (float) SystemClock.uptimeMillis() / 1000f;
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
