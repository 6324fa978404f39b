/*
 * Reports this process's memory, preferring SystemInfo.readProcessMemory and falling back to
 * ActivityManager's private dirty total. It needs no setup, so both initialization methods return
 * true.
 */
package com.lanraria.siteremote.performance;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import device.stats.SystemInfo;

public class ProcessMemoryUsageCounter extends CounterBase {
    private Context context;
    private int[] pids;

    public ProcessMemoryUsageCounter(Context context, CounterDefinition instance) {
        super(instance);

        this.context = context;
        pids = new int[]{android.os.Process.myPid()};
    }

    @Override
    public float nextValue() {
        long[] res = SystemInfo.readProcessMemory(pids[0]);

        // A null array or a first element of -1 means the primary reading failed, and the
        // ActivityManager path is used.
        if (res != null && res[0] != -1) {
            return res[0];
        }

        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        Debug.MemoryInfo[] meminfo = am.getProcessMemoryInfo(pids);

        if (meminfo.length > 0) {
            // getTotalPrivateDirty is in kilobytes; multiplying by 1024 gives bytes, so 2048
            // becomes 2097152.
            return meminfo[0].getTotalPrivateDirty() * 1024;
        }

        return 0;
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
