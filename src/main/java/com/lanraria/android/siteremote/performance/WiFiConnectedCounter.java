/*
 * Reports 1 when Wi-Fi is enabled and associated with a network and 0 otherwise, querying
 * WifiManager on each call. tryInitialize registers a connectivity receiver whose only job is to
 * fire the inherited event on every change; close unregisters it.
 */
package com.lanraria.android.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiConnectedCounter extends CounterBase {
	private Context context;
	private boolean init = false;
	private WifiManager wifi;
	private BroadcastReceiver receiver;
	
	public WiFiConnectedCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context;
		wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
	}

	@Override
	public boolean isInitialized() {
		return init;
	}

	@Override
	public float nextValue() {
		float value = 0;
		if(wifi != null) {
			WifiInfo connectionInfo = wifi.getConnectionInfo();
			if(connectionInfo != null) {
				// getNetworkId is -1 when no configured network is associated; both checks must
				// pass for 1.
				if (connectionInfo.getNetworkId() != -1 && wifi.isWifiEnabled()) {
					value = 1.0f;
				}
			}
		}
		return value;
	}

	@Override
	public boolean tryInitialize() {
		if (!isInitialized()) {
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					event.run();
				}
			};
			
			context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			
			init = true;
		}
		
		return true;
	}
	
	@Override
	public void close() {
		// Unregister errors are ignored and the receiver is cleared, so repeated close calls are
		// harmless.
		try {
			if (receiver != null)
				context.unregisterReceiver(receiver);
		} catch (Exception e) {
			// ignore
		}
		
		receiver = null;
	}
}
