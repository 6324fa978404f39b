/*
 * Collects processor details into one "computer" instance from Build fields, the runtime processor
 * count and two SystemInfo readers. The cpuInfo array is read once up front. Its slot 0 supplies
 * the name, and a non-null slot 2 only decides whether a Serial property is written.
 */
package com.lanraria.siteremote.wmi;

import android.os.Build;

import device.stats.SystemInfo;

public class CpuPlugin extends WmiPlugin
{
    @Override
    WmiResult getData()
    {
        WmiResult result = new WmiResult();
        try
        {
            WmiInstance instance = new WmiInstance("computer");
            String[] cpuInfo = SystemInfo.readCpuInfo();
            if (this.hasColumn("Manufacturer"))
                instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
            if (this.hasColumn("Name") && cpuInfo != null && cpuInfo[0] != null)
                instance.properties.add(new WmiProperty("Name", "8", cpuInfo[0]));
            if (this.hasColumn("NumberOfCores"))
                instance.properties.add(new WmiProperty("NumberOfCores", "3", Integer.toString(Runtime.getRuntime().availableProcessors())));
            if (this.hasColumn("MaxClockSpeed"))
            {
                long[] freq = SystemInfo.readCpuFrequencies();
                if (freq != null && freq[1] != -1)
                    instance.properties.add(new WmiProperty("MaxClockSpeed", "8", String.valueOf(freq[1] / 1000)));
            }
            if (this.hasColumn("Architecture"))
                instance.properties.add(new WmiProperty("Architecture", "8",Build.CPU_ABI));
            // This check does not consult hasColumn, so Serial is added whenever slot 2 is
            // non-null, and the value written is Build.SERIAL.
            if (cpuInfo != null && cpuInfo[2] != null)
                instance.properties.add(new WmiProperty("Serial", "8",Build.SERIAL));
            result.instances.add(instance);
        }
        catch (Throwable e)
        {
            // An exception drops the instance, leaving the result empty.
            Log.warn("Failed to get CPU information. Exception: " + e.getMessage(), e);
        }
        return result;
    }

}
