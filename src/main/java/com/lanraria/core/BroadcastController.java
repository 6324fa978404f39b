/*
 * Puts sending broadcasts, removing sticky broadcasts and registering or unregistering receivers
 * behind one interface, so callers need not hold a Context themselves.
 */
package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;

public interface BroadcastController {
    public void sendBroadcast(Intent intent, boolean sticky);
    public void removeStickyBroadcast(Intent intent);
    public void unregisterReceiver(BroadcastReceiver receiver);
    public Intent registerReceiver(BroadcastReceiver mScanResultReceiver, IntentFilter intentFilter);
}
