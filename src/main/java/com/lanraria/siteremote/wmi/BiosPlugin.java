/*
 * Reports one "computer" instance whose optional Manufacturer and Version columns come from Build:
 * the device manufacturer and the Android release string.
 */
package com.lanraria.siteremote.wmi;

import android.os.Build;

public class BiosPlugin extends WmiPlugin
{
    @Override
    WmiResult getData()
    {
        WmiResult result = new WmiResult();
        try
        {
            WmiInstance instance = new WmiInstance("computer");
            if (this.hasColumn("Manufacturer"))
                instance.properties.add(new WmiProperty("Manufacturer", "8", Build.MANUFACTURER));
            if (this.hasColumn("Version"))
                instance.properties.add(new WmiProperty("Version", "8", Build.VERSION.RELEASE));
            result.instances.add(instance);
        }
        catch (Throwable e)
        {
            // On failure the instance is dropped and the message goes to standard output instead
            // of the log.
            System.out.print("Failed computer system wmi information: " + e.getMessage());
        }
        return result;
    }
}
