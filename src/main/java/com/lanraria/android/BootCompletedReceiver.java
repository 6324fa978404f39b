/*
 * At boot, starts SiteRemoteService only if the private SiteRemote preferences already hold a guid
 * entry; a device that never stored one starts nothing.
 */
package com.lanraria.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.lanraria.android.siteremote.SiteRemoteService;

public class BootCompletedReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        SharedPreferences pref = context.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
        if (pref.contains("guid")) {
            context.startService(new Intent(context, SiteRemoteService.class));
        }
    }
}
