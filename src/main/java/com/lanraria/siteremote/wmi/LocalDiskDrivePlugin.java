/*
 * Describes two logical volumes, "External" first and then "Internal". Each instance carries a
 * DeviceID, Description, Size, FreeSpace and DriveType, with total and available bytes read from
 * FileUtils through the required Environment. getData builds each instance in its own try, so one
 * failure leaves the other in the result.
 */
package com.lanraria.siteremote.wmi;

import io.files.FileUtils;

import com.lanraria.objectmodel.system.Environment;

public class LocalDiskDrivePlugin extends WmiPlugin
{
    private Environment environment;
    public LocalDiskDrivePlugin(Environment environment)
    {
        // Rejected up front because both builders dereference the environment.
        if (environment == null)
            throw new IllegalArgumentException("environment is null.");
        this.environment = environment;
    }

    private WmiInstance getDataStorageInfo()
    {
        WmiInstance instance = new WmiInstance("Internal");
        // The VolumeName check decides whether a DeviceID property with the fixed value "Data" is
        // written.
        if (this.hasColumn("VolumeName"))
            instance.properties.add(new WmiProperty("DeviceID", "8", "Data"));
        if (this.hasColumn("Description"))
            instance.properties.add(new WmiProperty("Description", "8", "Data storage"));
        if (this.hasColumn("Size"))
            instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileUtils.getDataTotalBytes(this.environment))));
        // Size and FreeSpace come from two separate FileUtils calls, total bytes and available
        // bytes, each resolved through the environment.
        if (this.hasColumn("FreeSpace"))
            instance.properties.add(new WmiProperty("FreeSpace", "8", Long.toString(FileUtils.getDataAvailableBytes(this.environment))));
        // DriveType is the constant 3 for both volumes and is not derived from the storage.
        if (this.hasColumn("DriveType"))
            instance.properties.add(new WmiProperty("DriveType", "3", Integer.toString(3)));
        return instance;
    }

    private WmiInstance getExternalStorageInfo()
    {
        WmiInstance instance = new WmiInstance("External");
        // As for internal storage, the VolumeName check controls a DeviceID property, here set to
        // "External".
        if (this.hasColumn("VolumeName"))
            instance.properties.add(new WmiProperty("DeviceID", "8", "External"));
        if (this.hasColumn("Description"))
            instance.properties.add(new WmiProperty("Description", "8", "External data storage"));
        if (this.hasColumn("Size"))
            instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileUtils.getExternalTotalBytes(this.environment))));
        if (this.hasColumn("FreeSpace"))
            instance.properties.add(new WmiProperty("FreeSpace", "8", Long.toString(FileUtils.getExternalAvailableBytes(this.environment))));
        if (this.hasColumn("DriveType"))
            instance.properties.add(new WmiProperty("DriveType", "3", Integer.toString(3)));
        return instance;
    }

    @Override
    WmiResult getData()
    {
        WmiResult result = new WmiResult();
        try
        {
            // External is built first, so it precedes Internal whenever both succeed.
            WmiInstance disk = this.getExternalStorageInfo();
            result.instances.add(disk);
        }
        catch (Throwable e)
        {
            System.out.print("Failed getting SD card wmi information: " + e.getMessage());
        }
        try
        {
            WmiInstance disk = this.getDataStorageInfo();
            result.instances.add(disk);
        }
        catch (Throwable e)
        {
            // A failure is printed to standard output and drops only that one instance.
            System.out.print("Failed data storage wmi information: " + e.getMessage());
        }
        return result;
    }
}
