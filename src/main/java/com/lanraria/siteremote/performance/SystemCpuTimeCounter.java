/*
 * Reports the share of CPU time spent in system (kernel) mode between consecutive nextValue calls,
 * as a percentage. It keeps the previous system-wide times in prevInfo; the first call only stores
 * that baseline and returns 0.
 */
package com.lanraria.siteremote.performance;

import device.stats.ProcStatReader;

import java.io.IOException;

public class SystemCpuTimeCounter extends CpuTimeCounter {

    public SystemCpuTimeCounter(CounterDefinition instance) {
        super(instance);
    }

    @Override
    public float nextValue() {
        if (!canReadUsage) {
            return 0;
        }

        if (prevInfo == null) {
            try {
                prevInfo = readUsage();
            } catch (IOException e) {
            }
            return 0;
        }

        // The total covers every listed state, idle included, so the result is a share of all
        // elapsed CPU time.
        long totalCurrent = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
        long systemCurrent = prevInfo.system;

        ProcStatReader.CpuTimes nextInfo;

        try {
            nextInfo = readUsage();
            // The baseline is advanced before the calculation, so the next call compares against
            // this reading.
            prevInfo = nextInfo;
        } catch (IOException e) {
            return 0;
        }

        final long totalNext = nextInfo.iowait + nextInfo.irq + nextInfo.nice + nextInfo.softirq + nextInfo.system + nextInfo.user + nextInfo.idle;
        final long systemNext = nextInfo.system;

        long totalDif = totalNext - totalCurrent;

        // Two reads with no tick progress would divide by zero.
        if (totalDif == 0) {
            return 0;
        }

        long dif = systemNext - systemCurrent;

        // Example: system grew 40 ticks out of 800 total, giving 5.0.
        return (float) (dif) / (float) (totalDif) * 100f;
    }
}
