/*
 * Reports battery charge as a percentage, kept up to date from ACTION_BATTERY_CHANGED broadcasts
 * instead of polling. tryInitialize registers the receiver once and feeds it the current status
 * straight away. onReceive stores a new value and runs the base event only when the value changes,
 * and nextValue returns the last stored value. close unregisters the receiver.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

public class BatteryLevelCounter extends CounterBase
{
	private Context context;

	public BatteryLevelCounter(Context context,
			CounterDefinition batteryCounterDefinition)
	{
		super(batteryCounterDefinition);
		this.context = context;
	}

	private BroadcastReceiver batteryLevelReceiver;
	private float currentValue = 0;
	private void initReceivers()
	{
        batteryLevelReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                if (intent == null)
				{
					// Without a battery status report a full battery
					if (100 != BatteryLevelCounter.this.currentValue)
					{
						BatteryLevelCounter.this.currentValue = 100;
						BatteryLevelCounter.this.event.run();
					}
					return;
				}
				int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
		        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

				if ( level >= 0 && scale > 0)
				{
					// Scales to 0–100 and truncates: level 45 with scale 50 gives 90, level 1 with
					// scale 3 gives 33.
					int newValue = (int)(((float)level) * 100.0F / (float)scale);
					if (newValue != BatteryLevelCounter.this.currentValue)
					{
						BatteryLevelCounter.this.currentValue = newValue;
						BatteryLevelCounter.this.event.run();
					}
					return;
				}

				// Fall through
				BatteryLevelCounter.this.currentValue = 0;
			}
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // registerReceiver returns the last sticky battery intent or null, and passing it to
        // onReceive seeds currentValue at once. A first reading other than 0 runs event, so
        // setEvent is needed before tryInitialize.
        Intent batteryStatus = this.context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);
		batteryLevelReceiver.onReceive(this.context, batteryStatus);
	}

	@Override
	public void close()
	{
		try
		{
			if (this.batteryLevelReceiver != null) context.unregisterReceiver(this.batteryLevelReceiver);
		}
		catch (Exception ex)
		{
		}

		this.batteryLevelReceiver = null;
	}

	private boolean init = false;
	
	@Override
	public boolean isInitialized()
	{
		return this.init;
	}

	@Override
	public float nextValue()
	{
		return this.currentValue;
	}

	@Override
	public boolean tryInitialize()
	{
		if (!this.isInitialized())
		{
			this.initReceivers();
			this.init = true;
		}
		return true;
	}
}
