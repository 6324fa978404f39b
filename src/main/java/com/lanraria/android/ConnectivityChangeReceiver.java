/*
 * Turns connectivity broadcasts into a ConnectivityChangedEvent on the app's EventBus, after
 * logging the broadcast's extras.
 */
package com.lanraria.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lanraria.android.events.ConnectivityChangedEvent;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;

public class ConnectivityChangeReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		// Each extra falls back to false or null when the broadcast lacks it; these values and the
		// active network info are only logged.
		boolean isFailover = intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		NetworkInfo otherNetwork = (NetworkInfo)intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
		String reason = intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
		
		Log.i(LogTags.DEFAULT, 6000, String.format("{ activeNetworkInfo: %s, isFailover: %s, noConnectivity: %s, otherNetworkInfo: %s, reason: %s }", info, isFailover, noConnectivity, otherNetwork, reason));

		ConnectivityChangedEvent event = new ConnectivityChangedEvent(intent);
		// Connectivity is judged from EXTRA_NO_CONNECTIVITY alone: a broadcast without it, or with
		// false, yields connected = true whatever the active network info says.
		event.connected = !noConnectivity;
		EventBus.post(event);
	}
}
