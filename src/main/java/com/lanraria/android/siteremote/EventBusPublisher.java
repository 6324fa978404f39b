/*
 * Bridges Android broadcast intents to the app EventBus and keeps each receiver it registers, so
 * that all of them can be unregistered together. registerStatusEvent wraps an intent action in a
 * receiver that posts a fixed AppEvent, and unregisterAll or close undoes every registration made
 * through this object.
 */
package com.lanraria.android.siteremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanraria.android.events.AppEvent;
import com.lanraria.android.events.AppEventType;
import com.lanraria.android.events.EventBus;

import java.util.ArrayList;
import java.util.List;

public class EventBusPublisher {

    private Context context;
    /**
     * Each entry gets its own unregisterReceiver call, so a receiver should be added only once.
     */
    private List<BroadcastReceiver> broadcastReceivers = new ArrayList<BroadcastReceiver>(10);

    public EventBusPublisher(Context context) {
        this.context = context;
    }

    public void registerReceiver(BroadcastReceiver receiver, IntentFilter intentFilter) {
        broadcastReceivers.add(receiver);
        context.registerReceiver(receiver, intentFilter);
    }

    public void registerStatusEvent(String intentAction, final AppEventType eventType, final String eventData) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The intent's contents are ignored; each broadcast posts a new event with the
                // type and data fixed at registration.
                EventBus.post(new AppEvent(eventType, eventData));
            }
        };
        registerReceiver(receiver, new IntentFilter(intentAction));
    }

    public void unregisterAll() {
        for (BroadcastReceiver receiver : broadcastReceivers) {
            context.unregisterReceiver(receiver);
        }
        broadcastReceivers.clear();
    }

    public void close() {
        unregisterAll();
    }
}
