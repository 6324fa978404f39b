/*
 * Lists installed packages as "InstalledApps" instances in package-name order. Packages without a
 * version name are skipped. For the rest, the label, package name, version name and first-install
 * time are added as hasColumn allows.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.Arrays;
import java.util.List;

import org.joda.time.DateTime;

public class InstalledSoftwarePlugin extends WmiPlugin
{
    private Context context;
    public InstalledSoftwarePlugin(Context context)
    {
        this.context = context;
    }

    @Override
    WmiResult getData()
    {
        WmiResult result = new WmiResult();
        try
        {
            PackageManager pm = context.getPackageManager();
            List<PackageInfo> packages = pm.getInstalledPackages(0);
            PackageInfo[] packageArray = packages.toArray(new PackageInfo[packages.size()]);
            // The list is copied to an array and ordered with String.compareTo, which is
            // case-sensitive, so "Zed" sorts before "abc".
            Arrays.sort(packageArray, (a, b) -> a.packageName.compareTo(b.packageName));
            for (PackageInfo pinfo : packageArray)
            {
                WmiInstance instance = new WmiInstance("InstalledApps");
                // The instance is created before this check and discarded when the version name is
                // null, so such packages never appear.
                if (pinfo.versionName == null)
                    continue;
                if (this.hasColumn("DisplayName"))
                    instance.properties.add(new WmiProperty("DisplayName", "8", pinfo.applicationInfo.loadLabel(pm).toString()));
                if (this.hasColumn("Name"))
                    instance.properties.add(new WmiProperty("Name", "8", pinfo.packageName));
                if (this.hasColumn("DisplayVersion"))
                    instance.properties.add(new WmiProperty("DisplayVersion", "8", pinfo.versionName));
                if (this.hasColumn("InstallDate"))
                    instance.properties.add(new WmiProperty("InstallDate", "8", new DateTime(pinfo.firstInstallTime).toString()));
                result.instances.add(instance);
            }
        }
        catch (Throwable ignored) { }
        // Because the catch swallows everything, a failure midway returns only the packages
        // gathered so far.
        return result;
    }
}
