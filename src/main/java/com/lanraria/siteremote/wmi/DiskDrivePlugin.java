/*
 * Describes two storage devices as separate instances, "External" first and then "Internal". Each
 * comes from its own builder, which adds Model, Description, Size and Status columns when
 * hasColumn accepts them. Sizes are read from FileUtils through the required Environment. getData
 * wraps each builder in its own try, so a failure in one still leaves the other in the result.
 */
package com.lanraria.siteremote.wmi;

import io.files.FileUtils;

import com.lanraria.objectmodel.system.Environment;

public class DiskDrivePlugin extends WmiPlugin
{
    private Environment environment;
    public DiskDrivePlugin(Environment environment)
    {
        // Rejected up front because both builders dereference the environment without checking it.
        if (environment == null)
            throw new IllegalArgumentException("environment is null.");
        this.environment = environment;
    }

    private WmiInstance getDataStorageInfo()
    {
        WmiInstance instance = new WmiInstance("Internal");
        if (this.hasColumn("Model"))
            instance.properties.add(new WmiProperty("Model", "8", "Inernal data storage"));
        if (this.hasColumn("Description"))
            instance.properties.add(new WmiProperty("Description", "8", "(Standard disk drives)"));
        if (this.hasColumn("Size"))
            instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileUtils.getDataTotalBytes(this.environment))));
        // Internal status is the constant "OK", set without any check.
        if (this.hasColumn("Status"))
            instance.properties.add(new WmiProperty("Status", "8", "OK"));
        return instance;
    }

    private WmiInstance getExternalStorageInfo()
    {
        String state = this.environment.getEnvironment().getExternalStorageState();
        // The state maps to a status: "mounted" gives "Mounted/Writable", "mounted_ro" gives
        // "Mounted/Read only", and any other value, null included, keeps "Unmounted".
        String status = "Unmounted";
        if ("mounted".equals(state))
            status = "Mounted/Writable";
        else if ("mounted_ro".equals(state))
            status = "Mounted/Read only";
        WmiInstance instance = new WmiInstance("External");
        if (this.hasColumn("Model"))
        {
            // The Model text depends only on whether the environment reports the external storage
            // as removable.
            String text = this.environment.isExternalStorageRemovable()
                ? "Removable external storage"
                : "Unremovable external storage";
            instance.properties.add(new WmiProperty("Model", "8", text));
        }
        if (this.hasColumn("Description"))
            instance.properties.add(new WmiProperty("Description", "8", "(Standard disk drives)"));
        if (this.hasColumn("Size"))
            instance.properties.add(new WmiProperty("Size", "20", Long.toString(FileUtils.getExternalTotalBytes(this.environment))));
        if (this.hasColumn("Status"))
            instance.properties.add(new WmiProperty("Status", "8", status));
        return instance;
    }

    @Override
    WmiResult getData()
    {
        WmiResult result = new WmiResult();
        try
        {
            // External is built first, so when both succeed it comes before Internal in the
            // result.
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
            System.out.print("Failed data storage wmi information: " + e.getMessage());
        }
        return result;
    }
}
