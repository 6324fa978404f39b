/*
 * Reports 1 while the device is plugged in and 0 otherwise, using a battery-change broadcast
 * receiver registered in tryInitialize and removed in close. The receiver caches the state in
 * currentValue, which nextValue reads, and fires the inherited event only when that state flips.
 */
package com.lanraria.android.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class PowerStateCounter extends CounterBase {
	private Context context;
	private boolean init = false;
	private BroadcastReceiver batteryLevelReceiver;
	boolean currentValue = false;

	public PowerStateCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context;
	}

	@Override
	public boolean isInitialized() {
		return init;
	}

	@Override
	public float nextValue() {
		return currentValue ? 1 : 0;
	}

	@Override
	public boolean tryInitialize() {
		if (!isInitialized()) {
			initReceivers();
			init = true;
		}

		return true;
	}

	@Override
	public void close() {
		try {
			if (batteryLevelReceiver != null)
				context.unregisterReceiver(batteryLevelReceiver);
		} catch (Exception e) {
			// ignore
		}
		
		batteryLevelReceiver = null;
	}

	private void initReceivers() {
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				boolean value = false;
				// Only plug values 1 and 2 count as powered; a missing extra gives -1 and reads as
				// unpowered.
				int plugged = intent.getIntExtra("plugged", -1);
				if (plugged == 1 || plugged == 2){
					value = true;
				}
				
				// Repeated battery broadcasts with an unchanged plug state do not raise the event.
				if (value != currentValue) {
					currentValue = value;
					event.run();
				}
			}
		};
		
		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
	}

}
