/*
 * On every sixteenth run it checks the system memory state, provided the watchdog service is not
 * in foreground and at least 90 seconds have passed since the last kill. If available memory is at
 * or below any of three limits, it kills all processes named after the service's package. The
 * relative limit is taken from a baseline read once in the constructor.
 */
package com.lanraria.watchdog;

import android.app.ActivityManager;
import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.lanraria.util.ProcessManager;

import device.stats.SystemInfo;

import java.io.IOException;

/**
 * Based on the device memory status, it checks whether LanraRia should
 * be terminated to free up some memory.
 */
public class MemoryWatchdog implements WatchDogComponent {

    WatchDogService service;
    ActivityManager activityManager;
    ActivityManager.MemoryInfo memoryInfo;
    ProcessManager processManager;

    WatchDogSettings settings;
    /**
     * First value from SystemInfo.readMemoryInfo, or -1 when that array is missing or its first
     * value is -1.
     */
    long baselineMemory = -1;

    long lastKillTime = 0;

    int tickCount = 0;

    public MemoryWatchdog(WatchDogService service, ProcessManager processManager, WatchDogSettings settings) {
        this.service = service;
        this.activityManager = (ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE);
        this.memoryInfo = new ActivityManager.MemoryInfo();
        this.processManager = processManager;
        this.settings = settings;

        long[] memory = SystemInfo.readMemoryInfo(service);

        if (memory != null && memory[0] != -1) {
            baselineMemory = memory[0];
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void run() {
        if (tickCount++ % 16 != 0) {
            return;
        }

        // don't kill LanraRia if it runs in foreground
        if (service.isForeground()) {
            return;
        }

        if (lastKillTime + 90000 > SystemClock.uptimeMillis()) {
            return;
        }

        activityManager.getMemoryInfo(memoryInfo);

        // The relative limit is baseline × (100 − percent) / 100 in long arithmetic: a baseline of
        // 2,000,000 with the default 90 gives 200,000. With the baseline at -1 it becomes -10 /
        // 100 = 0, and the default absolute limit is 0 too, so both then trigger only at zero
        // available memory.
        if (memoryInfo.availMem <= memoryInfo.threshold
                || memoryInfo.availMem <= baselineMemory*(100 - settings.getMemoryThresholdRelative())/100
                || memoryInfo.availMem <= (settings.getMemoryThresholdAbsolute())) {
            Log.d("WatchdogMemoryComponent", String.format("System is low on memory, going to kill LanraRia"));
            try {
                // The time is stamped before the kill, so a failing kill also waits the full 90 s
                // before the next try.
                lastKillTime = SystemClock.uptimeMillis();
                processManager.killProcessesByName(service.getPackageName());
            } catch (IOException e) {
                Log.e("WatchdogMemoryComponent", e.getMessage(), e);
            }
        }
    }
}
