/*
 * On boot, launches the activity given by HomeController's launch intent, if there is one. It also
 * starts SiteRemoteService when the SiteRemote preferences hold a guid.
 */
package com.lanraria.core;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.inject.Inject;
import com.lanraria.siteremote.SiteRemoteService;

import roboguice.receiver.RoboBroadcastReceiver;

/**
 * Receive notification of device boot completion.
 *
 * @see HomeController
 */
public class BootCompletedReceiver extends RoboBroadcastReceiver
{

	@Inject
	HomeController componentManager;

	@Override
	public void handleReceive(Context context, Intent intent)
	{
		// A null intent means no activity is launched, but the service check below still runs.
		Intent launchIntent = componentManager.getLaunchIntent();
		if (launchIntent != null)
			context.startActivity(launchIntent);

		// Start the site remote service if a guid has been stored
		SharedPreferences shared = context.getSharedPreferences("SiteRemote", 0);
		// Mode 0 is private mode; only the key's presence is checked, not its value.
		if (shared.contains("guid"))
		{
			Intent serviceIntent = new Intent(context, SiteRemoteService.class);
			context.startService(serviceIntent);
		}
	}

}
