/*
 * Reports Wi-Fi signal strength as a 0 to 100 level averaged over time. tryInitialize seeds a
 * PerformanceValueAccumulator with the current level and registers a receiver for RSSI-change
 * broadcasts that adds each new level. nextValue returns the time-weighted average since the last
 * read and restarts it, or 0 before initialization.
 */
package com.lanraria.android.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiRssiCounter extends CounterBase {
	private Context context;
	private boolean init = false;
	private BroadcastReceiver receiver;
	PerformanceValueAccumulator value;

	public WiFiRssiCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context;
	}

	@Override
	public boolean isInitialized() {
		return init;
	}

	@Override
	public float nextValue() {
		if (value == null)
			return 0;
		
		return value.getAvgValueAndRestart();
	}

	@Override
	public boolean tryInitialize() {
		boolean result = true;
		if (!isInitialized()){
			float rssi = 0;
			WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = manager.getConnectionInfo();
			if(connectionInfo != null){
				// Asking for 101 levels maps the dBm reading onto 0 to 100.
				rssi = WifiManager.calculateSignalLevel(connectionInfo.getRssi(), 101);
			}
			
			value = new PerformanceValueAccumulator(rssi);
			
			receiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {

					// A missing extra is read as 0 dBm.
					int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
					value.addValue(WifiManager.calculateSignalLevel(newRssi, 101));
					
					// Fires the event once more than a minute of samples has built up; the read in
					// nextValue resets that duration.
					if (value.getDurationInMin() > 1)
						event.run();
				}
			};
			
			context.registerReceiver(receiver, new IntentFilter(WifiManager.RSSI_CHANGED_ACTION));
			
			init = true;
		}
		
		return result;
	}
	
	@Override
	public void close() {
		try {
			if (receiver != null)
				context.unregisterReceiver(receiver);
		} catch (Exception e) {
			// ignore
		}
		
		receiver = null;
	}

}
