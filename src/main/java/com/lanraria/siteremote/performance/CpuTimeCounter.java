package com.lanraria.siteremote.performance;

import device.stats.ProcStatReader;

import java.io.IOException;

/**
 * Base of the CPU counters: reads the summed CPU times of /proc/stat. Where that file cannot be
 * read (newer Android versions), canReadUsage is false and the counters fall back as they say.
 */
public abstract class CpuTimeCounter extends CounterBase {
    /** The last reading, the baseline of the next sample; null until the first one. */
    protected ProcStatReader.CpuTimes prevInfo;
    protected boolean canReadUsage;

    public CpuTimeCounter(CounterDefinition instance) {
        super(instance);
        try {
            readUsage();
            canReadUsage = true;
        } catch (IOException | RuntimeException e) {
            canReadUsage = false;
        }
    }

    protected ProcStatReader.CpuTimes readUsage() throws IOException {
        return ProcStatReader.readCpuTimes();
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
