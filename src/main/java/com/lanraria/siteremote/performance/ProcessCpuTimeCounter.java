/*
 * Measures this process's CPU share, as a percentage, between consecutive nextValue calls. It
 * keeps the previous process CPU times and, when usage is readable, the previous system-wide CPU
 * times in prevInfo from CpuTimeCounter. The process delta is divided by the system total delta.
 * If system times are unavailable, it falls back to elapsed wall-clock milliseconds and the
 * processor count. A call that had to take a fresh baseline returns 0.
 */
package com.lanraria.siteremote.performance;

import device.stats.ProcStatReader;

import java.io.IOException;

public class ProcessCpuTimeCounter extends CpuTimeCounter {
    private ProcStatReader.ProcessCpuTimes prevProcessInfo;
    private long pid;
    private long time;

    public ProcessCpuTimeCounter(CounterDefinition instance) {
        super(instance);
        pid = android.os.Process.myPid();
        // Wall-clock time of the last process sample; it becomes the denominator base when system
        // times cannot be read.
        time = System.currentTimeMillis();

        try {
            // Priming sample; a failure leaves it null so nextValue takes the baseline later.
            prevProcessInfo = readProcessUsage();
        } catch (IOException e) {
        }
    }

    private ProcStatReader.ProcessCpuTimes readProcessUsage() throws IOException {
        return ProcStatReader.readProcessCpuTimes(pid);
    }

    @Override
    public float nextValue() {
        boolean firstSample = false;

        if (prevInfo == null && canReadUsage) {
            try {
                prevInfo = readUsage();
                firstSample = true;
            } catch (IOException e) {
            }
        }

        if (prevProcessInfo == null) {
            time = System.currentTimeMillis();
            try {
                prevProcessInfo = readProcessUsage();
                firstSample = true;
            } catch (IOException e) {
                return 0;
            }
        }

        // nothing to compare against yet
        if (firstSample) {
            return 0;
        }

        // Starts as the previous sample time and is replaced by the previous system tick total
        // when one exists, so both branches below subtract like from like.
        long totalCurrent = time, totalDif = 0;
        long cpuCur = prevProcessInfo.cpuTime;

        if (prevInfo != null) {
            totalCurrent = prevInfo.iowait + prevInfo.irq + prevInfo.nice + prevInfo.softirq + prevInfo.system + prevInfo.user + prevInfo.idle;
        }

        ProcStatReader.ProcessCpuTimes nextProcessInfo;

        try {
            if (canReadUsage) {
                prevInfo = readUsage();
            }

            time = System.currentTimeMillis();
            // The new reading is stored as the baseline for the next call as well.
            nextProcessInfo = prevProcessInfo = readProcessUsage();
        } catch (IOException e) {
            return 0;
        }

        final ProcStatReader.CpuTimes nextInfo = prevInfo;

        final long totalNext;
        if (nextInfo != null) {
            totalNext = nextInfo.iowait + nextInfo.irq + nextInfo.nice + nextInfo.softirq + nextInfo.system + nextInfo.user + nextInfo.idle;
        } else {
            totalNext = time;
        }

        long cpuNext = nextProcessInfo.cpuTime;

        totalDif = totalNext - totalCurrent;

        if (totalDif == 0) {
            return 0;
        }

        float div;

        if (nextInfo != null) {
            // Example: the process grew 30 ticks while all CPUs together grew 400, giving 0.075
            // and a result of 7.5.
            div = (float) (cpuNext - cpuCur) / (float) (totalDif);
        } else {
            // Fallback example: 50 process units over 1000 ms on 4 processors gives 50 / 100 / 4 /
            // 1 = 0.125, so 12.5 is returned.
            div = (float) (cpuNext - cpuCur) / 100f / (float) Runtime.getRuntime().availableProcessors()
                  / ((float) (totalDif) / 1000f);
        }

        return div * 100f;
    }
}
