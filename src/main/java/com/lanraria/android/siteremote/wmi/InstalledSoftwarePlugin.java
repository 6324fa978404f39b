/*
 * Lists installed packages from the package manager as "InstalledApps" instances with label,
 * package name, version name and first-install time, each gated by hasColumn. Packages that have
 * no version name are skipped. A throwable stops the listing but keeps the instances already
 * added.
 */
package com.lanraria.android.siteremote.wmi;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

import org.joda.time.DateTime;

public class InstalledSoftwarePlugin extends WmiPlugin {
    private Context context;

    public InstalledSoftwarePlugin(Context context) {
        this.context = context;
    }

    @Override
    WmiResult getData() {
        WmiResult wmiResult = new WmiResult();

        try {
            PackageManager pm = context.getPackageManager();
            // Flag 0 requests basic package info only, with no extra fields.
            List<PackageInfo> packages = pm.getInstalledPackages(0);

            for (int i = 0; i < packages.size(); i++) {
                // Created before the version check, so for a skipped package the instance is
                // simply discarded.
                WmiInstance instance = new WmiInstance("InstalledApps");

                PackageInfo packageInfo = packages.get(i);
                if (packageInfo.versionName == null) {
                    continue;
                }

                if (hasColumn("DisplayName"))
                    instance.properties.add(new WmiProperty("DisplayName", "8", packageInfo.applicationInfo.loadLabel(pm).toString()));
                if (hasColumn("Name"))
                    instance.properties.add(new WmiProperty("Name", "8",
                            packageInfo.packageName));
                if (hasColumn("DisplayVersion"))
                    instance.properties.add(new WmiProperty("DisplayVersion", "8",
                            packageInfo.versionName));
                // firstInstallTime is milliseconds since the epoch, and Joda DateTime renders it
                // as ISO-8601 text in the default time zone.
                if (hasColumn("InstallDate"))
                    instance.properties.add(new WmiProperty("InstallDate", "8",
                            new DateTime(packageInfo.firstInstallTime).toString()));

                wmiResult.instances.add(instance);
            }
        }
        catch (Throwable e) {
            e.printStackTrace();
        }

        return wmiResult;
    }
}
