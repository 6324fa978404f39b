/*
 * Reports 1 while Wi-Fi is enabled and associated with a network, otherwise 0. nextValue reads
 * WifiManager on every call. tryInitialize registers a connectivity receiver that compares a fresh
 * reading with the cached value and runs event only when it changes. close unregisters the
 * receiver and swallows any error.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

public class WiFiConnectedCounter extends CounterBase {
    private boolean init = false;
    /**
     * Last state seen by the receiver, used only to detect changes for event.
     */
    private boolean value = false;
    private Context context;
    private WifiManager wifiManager;
    private BroadcastReceiver receiver;

    public WiFiConnectedCounter(Context context, CounterDefinition instance) {
        super(instance);

        this.context = context;
        wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
    }

    private boolean readValue() {
        boolean connected = false;
        WifiInfo connectionInfo;
        if (wifiManager != null) {
            connectionInfo = wifiManager.getConnectionInfo();
            // getNetworkId is -1 when no network is associated; all three checks must pass for a
            // 1.
            if ((connectionInfo != null) && (connectionInfo.getNetworkId() != -1) && wifiManager.isWifiEnabled())
                connected = true;
        }
        return connected;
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
        return readValue() ? 1 : 0 ;
    }

    @Override
    public boolean tryInitialize() {
        if (isInitialized()){
            return true;
        }

        if (wifiManager != null) {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    boolean val = readValue() ;

                    if (val != value) {
                        value = val;

                        event.run();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
            context.registerReceiver(receiver, filter);
        }

        // Set even without a WifiManager, so later calls skip registration.
        init = true;
        return true;
    }

}
