/*
 * Lists the apps that register a receiver for the boot-completed broadcast, one "autorun" instance
 * per matching receiver. getData asks the PackageManager for those receivers. For each one it adds
 * only the columns that hasColumn accepts: the receiver's label, and the file name and parent
 * directory of the owning app's public source path.
 */
package com.lanraria.siteremote.wmi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;

public class AutorunAppsPlugin extends WmiPlugin
{
    private Context context;
    public AutorunAppsPlugin(Context context)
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
            Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
            // Flags of 0 add no extra filtering. An app with several boot receivers yields one
            // instance per ResolveInfo, so the same app can appear more than once.
            List<ResolveInfo> infos = pm.queryBroadcastReceivers(intent, 0);
            for (int i = 0; i < infos.size(); ++i)
            {
                ResolveInfo info = infos.get(i);
                WmiInstance instance = new WmiInstance("autorun");
                if (this.hasColumn("Caption"))
                    instance.properties.add(new WmiProperty("Caption", "8", info.loadLabel(pm).toString()));
                if (this.hasColumn("Command"))
                {
                    // Command and Location split the same path: for example /data/app/x/base.apk
                    // gives Command "base.apk" and Location "/data/app/x".
                    File f = new File(info.activityInfo.applicationInfo.publicSourceDir);
                    instance.properties.add(new WmiProperty("Command", "8", f.getName()));
                }
                if (this.hasColumn("Location"))
                {
                    File f = new File(info.activityInfo.applicationInfo.publicSourceDir);
                    instance.properties.add(new WmiProperty("Location", "8", f.getParent()));
                }
                result.instances.add(instance);
            }
        }
        catch (Throwable ignored) { }
        // The catch above swallows every failure, so the list returned may be partial or empty,
        // and no exception reaches the caller.
        return result;
    }
}
