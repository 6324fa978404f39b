/*
 * Lists apps whose broadcast receivers answer the boot-completed intent. It produces one "autorun"
 * instance for each matching receiver, holding its label, APK file name and APK folder, and adds
 * each of these only when hasColumn accepts that column. Any throwable is printed, and the result
 * built so far is returned.
 */
package com.lanraria.android.siteremote.wmi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.io.File;
import java.util.List;

/**
 * Represents autorun data in Windows WMI compliant format.
 *
 */
public class AutorunAppsPlugin extends WmiPlugin{
    /**
     * Used to reach the package manager on each getData call. A null context is not rejected here:
     * it fails inside the try and yields an empty result.
     */
    private Context context;
	
	public AutorunAppsPlugin(Context context ) {
		this.context = context;
	}
	
	@Override 
	WmiResult getData() {
		WmiResult wmiResult = new WmiResult();
		
		try
		{
            PackageManager pm = context.getPackageManager();

            Intent intent = new Intent(Intent.ACTION_BOOT_COMPLETED);
            List<ResolveInfo> resolveInfoList = pm.queryBroadcastReceivers(intent, 0);
            for (int i = 0; i < resolveInfoList.size(); i++) {
                ResolveInfo info = resolveInfoList.get(i);
                WmiInstance instance = new WmiInstance("autorun");
                if (hasColumn("Caption")) {
                    instance.properties.add(new WmiProperty("Caption", "8", info.loadLabel(pm).toString()));
                }
                if(hasColumn("Command")) {
                    // Splits publicSourceDir, so for /data/app/x/base.apk, Command gets base.apk
                    // and Location gets /data/app/x.
                    instance.properties.add(new WmiProperty("Command", "8", new File(info.activityInfo.applicationInfo.publicSourceDir).getName()));
                }
                if(hasColumn("Location")) {
                    instance.properties.add(new WmiProperty("Location", "8", new File(info.activityInfo.applicationInfo.publicSourceDir).getParent()));
                }
                wmiResult.instances.add(instance);
            }
		}
		catch (Throwable ex)
		{
            ex.printStackTrace();
		}
		
		return wmiResult;
	}

}
