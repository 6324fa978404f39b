/*
 * Builds a single "computer" instance describing the device: manufacturer, model joined with
 * product, device name, processor count and total memory. Each is added only when hasColumn
 * accepts that column. Total memory is the only value that needs the stored context, which is
 * passed to SystemInfo.readMemoryInfo.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.os.Build;

import device.stats.SystemInfo;

public class ComputerSystemPlugin extends WmiPlugin
{
    private Context context;
    public ComputerSystemPlugin(Context context)
    {
        this.context = context;
    }

    @Override
    WmiResult getData()
    {
        WmiResult result = new WmiResult();
        try
        {
            WmiInstance instance = new WmiInstance("computer");
            if (this.hasColumn("Manufacturer"))
                instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
            if (this.hasColumn("Model"))
                instance.properties.add(new WmiProperty("Model", "8", Build.MODEL + "/" + Build.PRODUCT));
            if (this.hasColumn("SystemType"))
                instance.properties.add(new WmiProperty("SystemType", "8", Build.DEVICE));
            if (this.hasColumn("NumberOfProcessors"))
                instance.properties.add(new WmiProperty("NumberOfProcessors", "3", Integer.toString(Runtime.getRuntime().availableProcessors())));
            if (this.hasColumn("TotalPhysicalMemory"))
            {
                long[] memInfo = SystemInfo.readMemoryInfo(this.context);
                // A -1 in slot 0 marks the total as unknown, and the column is left out instead of
                // being reported as -1.
                if (memInfo[0] != -1)
                    instance.properties.add(new WmiProperty("TotalPhysicalMemory", "20", Long.toString(memInfo[0])));
            }
            if (this.hasColumn("AutomaticManagedPagefile"))
                instance.properties.add(new WmiProperty("AutomaticManagedPagefile", "11", "true"));
            result.instances.add(instance);
        }
        catch (Throwable e)
        {
            // The instance is only added after every column is filled, so any exception leaves the
            // result empty instead of partly filled.
            Log.warn("Failed to get computer system information. Exception: " + e.getMessage(), e);
        }
        return result;
    }
}
