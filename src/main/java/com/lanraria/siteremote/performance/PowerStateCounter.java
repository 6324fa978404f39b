/*
 * Reports whether the device is on external power as 1 or 0, tracked through the sticky
 * battery-changed broadcast. tryInitialize registers the receiver once and replays the intent
 * returned by registration, so currentValue is set before any later change arrives. Each broadcast
 * updates currentValue and runs event only when the plugged state flips. nextValue just reads the
 * cached flag, and close unregisters the receiver, swallowing any exception.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import org.apache.log4j.Logger;

public class PowerStateCounter extends CounterBase {
    private static final Logger Log = Logger.getLogger("SiteRemote Client:PerformanceCounter");
    /**
     * Last plugged state seen; starting false means a device already plugged in at registration
     * fires event once.
     */
    private boolean currentValue = false;
    private boolean init = false;
    private Context context;
    private BroadcastReceiver batteryLevelReceiver;

    public PowerStateCounter(Context context, CounterDefinition batteryCounterDefinition){
        super(batteryCounterDefinition);
        this.context = context;
    }

    private void initReceivers() {

        batteryLevelReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) {
                    Integer USSB, AC;
                    USSB = android.os.BatteryManager.BATTERY_PLUGGED_USB;
                    AC = android.os.BatteryManager.BATTERY_PLUGGED_AC;

                    Log.trace(String.format("Power state '%d' (USSB=%d, AC=%d).", AC, USSB, AC));

                    if (currentValue == false) {
                        currentValue = true;

                        event.run();
                    }
                } else {
                    int plugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);

                    Log.trace(String.format("Power state '%d' (USSB=%d, AC=%d).",
                            plugged,
                            BatteryManager.BATTERY_PLUGGED_USB,
                            BatteryManager.BATTERY_PLUGGED_AC));

                    // Only AC and USB count as powered; any other EXTRA_PLUGGED value, including
                    // the -1 default used when the extra is absent, gives false.
                    boolean value = plugged == BatteryManager.BATTERY_PLUGGED_AC || plugged == BatteryManager.BATTERY_PLUGGED_USB;

                    if (value != currentValue)
                    {
                        currentValue = value;

                        event.run();
                    }
                }
            }
        };

        IntentFilter batteryLevelFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

        // For a sticky action, registerReceiver returns the current battery intent, or null if
        // none has been broadcast yet.
        Intent start_intent = context.registerReceiver(batteryLevelReceiver, batteryLevelFilter);

        // Passing that intent through onReceive sets the initial state at once instead of waiting
        // for the next battery broadcast.
        batteryLevelReceiver.onReceive(context, start_intent);
    }

    @Override
    public void close() {
        try {
            if (batteryLevelReceiver != null)
                context.unregisterReceiver(batteryLevelReceiver);
        }
        catch (Exception e) {
        }

        batteryLevelReceiver = null;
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

            // Set after registration, so a second tryInitialize call does not register a second
            // receiver.
            init = true;
        }

        // is always possible
        return true;
    }
}
