/*
 * Tracks the battery level as a whole percentage by listening for battery-changed broadcasts.
 * tryInitialize registers the receiver once. The receiver stores the latest value and fires the
 * inherited event, nextValue returns the stored value, and close unregisters the receiver.
 */
package com.lanraria.android.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

public class BatteryLevelCounter extends CounterBase {

	private BroadcastReceiver batteryLevelReceiver;
	private Context context;
	float currentValue = 0.0F;
	private boolean init = false;

	public BatteryLevelCounter(Context context, CounterDefinition counterDefinition) {
		super(counterDefinition);
		this.context = context;
	}

	private void initReceivers() {
		batteryLevelReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				int level = intent.getIntExtra("level", -1);
				int scale = intent.getIntExtra("scale", -1);
				currentValue = 0;
				if (level >= 0 && scale > 0) {
					// The cast truncates the percentage, so level 37 of scale 50 gives 74.0, and
					// level 2 of scale 3 gives 66.0 rather than 66.67.
					float newValue = (int) (level * 100.0F / scale);
					if (newValue != currentValue) {
						currentValue = newValue;
						event.run();
					}
				}
			}
		};

		IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		this.context.registerReceiver(this.batteryLevelReceiver, batteryLevelFilter);
	}

	@Override
	public void close() {
		try {
			if (this.batteryLevelReceiver != null) {
				this.context.unregisterReceiver(this.batteryLevelReceiver);
			}
		} catch (Exception ex) {
		}
		// Clearing the field lets close run again without a second unregister, and any failure to
		// unregister is ignored.
		this.batteryLevelReceiver = null;
	}

	@Override
	public float nextValue() {
		return currentValue;
	}

	@Override
	public boolean isInitialized() {
		return init;
	}

	@Override
	public boolean tryInitialize() {
		if (!isInitialized()) {
			initReceivers();
			init = true;
		}
		return true;
	}
}
