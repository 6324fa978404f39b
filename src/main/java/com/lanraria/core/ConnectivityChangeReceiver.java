/*
 * Turns connectivity broadcasts into ConnectivityChangedEvents and posts them on the static
 * EventBus.
 */
package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.lanraria.events.ConnectivityChangedEvent;
import com.lanraria.events.EventBus;

public class ConnectivityChangeReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		// A missing extra defaults to false, so the event reports connected unless the broadcast
		// says otherwise.
		boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
		ConnectivityChangedEvent event = new ConnectivityChangedEvent(intent);
		event.connected = !noConnectivity;
		EventBus.post(event);
	}
}
