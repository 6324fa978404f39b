/*
 * Implements BroadcastController by forwarding each call to a Context that ContextHolder supplies
 * once, at construction.
 */
package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.google.inject.Inject;

public class BroadcastService implements BroadcastController {
    private final Context context;

    @Inject
    public BroadcastService(ContextHolder contextProvider) {
        // The Context is read only here, so every later call goes to this same Context.
        context = contextProvider.getContext();
    }
    @Override
    public void sendBroadcast(Intent intent, boolean withPermission) {
        // True sends a sticky broadcast and false sends a normal one; no permission is passed
        // either way.
        if (withPermission)
            context.sendStickyBroadcast(intent);
        else
            context.sendBroadcast(intent);
    }

    @Override
    public void removeStickyBroadcast(Intent intent) {
        context.removeStickyBroadcast(intent);
    }

    @Override
    public void unregisterReceiver(BroadcastReceiver receiver) {
        context.unregisterReceiver(receiver);
    }

    @Override
    public Intent registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
        // Returns whatever the Context's registration returns, unchanged.
        return context.registerReceiver(receiver, filter);
    }
}
