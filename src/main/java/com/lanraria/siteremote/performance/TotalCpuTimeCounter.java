/*
 * Reports overall CPU busy percentage between nextValue calls: the non-idle share of the change in
 * system-wide CPU times. The first call stores the baseline in prevInfo and returns 0, as does an
 * unreadable usage source or a failed read.
 */
package com.lanraria.siteremote.performance;

import device.stats.ProcStatReader;

import java.io.IOException;

public class TotalCpuTimeCounter extends CpuTimeCounter {

    public TotalCpuTimeCounter(CounterDefinition instance) {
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

        long totalCurrent = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
        long idleCurrent = prevInfo.idle;
        // Busy time is the total minus idle, so iowait counts as busy.
        long usageCurrent = totalCurrent - idleCurrent;

        ProcStatReader.CpuTimes nextInfo = null;
        try {
            nextInfo = readUsage();
            // The baseline is advanced before the calculation, so the next call compares against
            // this reading.
            prevInfo = nextInfo;
        } catch (IOException e) {
            return 0;
        }

        final long totalNext = nextInfo.iowait + nextInfo.irq + nextInfo.nice + nextInfo.softirq + nextInfo.system + nextInfo.user + nextInfo.idle;
        final long idleNext = nextInfo.idle ;
        final long usageNext = totalNext - idleNext;

        long totalDif = totalNext - totalCurrent;
        
        if (totalDif == 0) {
            return 0;
        }

        long dif = usageNext - usageCurrent;

        // Example: total grew 1000 ticks and idle grew 700, so busy grew 300, giving 30.0.
        return (float) (dif) / (float) (totalDif) * 100f;
    }
}
