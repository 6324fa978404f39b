/*
 * Averages Wi-Fi signal level on a 0-100 scale between nextValue calls. tryInitialize seeds a
 * PerformanceValueAccumulator with the current level, then registers a receiver for RSSI changes.
 * The receiver adds each new level and runs event once the accumulator reports more than one
 * minute. nextValue returns 0 until tryInitialize has created the accumulator.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiRssiCounter extends CounterBase {
    private boolean init = false;
    private Context context;
    private PerformanceValueAccumulator value;
    private BroadcastReceiver receiver;

    public WiFiRssiCounter(Context context, CounterDefinition instance) {
        super(instance);

        this.context = context;

    }

    @Override
    public void close() {
        try {
            if (receiver != null)
                context.unregisterReceiver(receiver);
        }
        catch (Exception e) {
        }

        receiver = null;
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
        if (isInitialized()){
            return init;
        }

        WifiInfo connectionInfo;
        float currentValue = 0;

        WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        connectionInfo = wifiManager.getConnectionInfo();
        if (connectionInfo != null)
            currentValue = wifiManager.calculateSignalLevel(connectionInfo.getRssi(), 101);

        value = new PerformanceValueAccumulator(currentValue);

        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                int newRssi = intent.getIntExtra(WifiManager.EXTRA_NEW_RSSI, 0);
                value.addValue(wifiManager.calculateSignalLevel(newRssi, 101));

                // fire the event once more than 1 minute of values were collected
                if (value.getDurationInMin() > 1.0f) {
                    event.run();
                }

            }
        };
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // Registered only after value exists, because the receiver writes into it.
        context.registerReceiver(receiver,filter);

        init = true;
        return true;
    }

}
