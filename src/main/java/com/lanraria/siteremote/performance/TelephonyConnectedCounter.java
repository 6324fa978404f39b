/*
 * Reports 1 while mobile data is connected according to TelephonyManager.getDataState, otherwise
 * 0. nextValue queries the manager on every call. The cached value is used only by the
 * connectivity receiver registered in tryInitialize, to decide when to run event. Without a
 * telephony service, readValue returns false, no receiver is registered, and initialization still
 * succeeds.
 */
package com.lanraria.siteremote.performance;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

public class TelephonyConnectedCounter  extends CounterBase {
    private boolean init = false;
    /**
     * Last state seen by the receiver; starting false means a connected state on the first
     * broadcast fires event.
     */
    private boolean value = false;
    private Context context;
    public android.telephony.TelephonyManager telephonyManager;
    private BroadcastReceiver receiver;

    public TelephonyConnectedCounter(Context context, CounterDefinition instance) {
        super(instance);

        this.context = context;
        telephonyManager = (android.telephony.TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    }

    private boolean readValue() {
        if (telephonyManager != null)
            return telephonyManager.getDataState() == TelephonyManager.DATA_CONNECTED;

        return false;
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
            return init;
        }

        if (telephonyManager != null)
        {
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // The broadcast's own extras are ignored; the data state is read again from
                    // the manager.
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

        // Set even when no receiver was registered, so later calls return early without retrying.
        init = true;
        return true;
    }
 }
