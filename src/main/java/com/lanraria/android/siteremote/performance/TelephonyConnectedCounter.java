/*
 * Reports 1 when mobile data is connected and 0 otherwise, reading the state from TelephonyManager
 * on each call. tryInitialize registers a connectivity broadcast receiver that fires the inherited
 * event on every change so the value gets sampled again; close unregisters it.
 */
package com.lanraria.android.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class TelephonyConnectedCounter extends CounterBase {
	private Context context;
	private boolean init = false;
	private BroadcastReceiver receiver;
	public TelephonyManager telephonyManager;

	public TelephonyConnectedCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context;
		telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	}

	@Override
	public boolean isInitialized() {
		return init;
	}

	@Override
	public float nextValue() {
		float value = 0;
		if (telephonyManager != null) {
			if (telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED) {
				value = 1.0f;
			}
		}
		return value;
	}

	@Override
	public boolean tryInitialize() {
		boolean result = true;
		// With no telephony manager, no receiver is registered, but the counter still reports
		// itself initialized.
		if (!isInitialized()){
			if (telephonyManager != null) {
				receiver = new BroadcastReceiver() {
					@Override
					public void onReceive(Context context, Intent intent) {
						event.run();
					}
				};
				
				context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
			}
			
			init = true;
		}
		
		return result;
	}
	
	@Override
	public void close() {
		
		try {
			// Errors from unregistering are ignored and the field is cleared either way, so a
			// second close does nothing.
			if (receiver != null)
				context.unregisterReceiver(receiver);
		} catch (Exception e) {
			// ignore
		}
		
		receiver = null;
	}

}
