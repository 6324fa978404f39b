/*
 * Bridges Android broadcasts to the event bus: each registered action posts a SystemEvent with a
 * fixed type and source whenever it arrives. Receivers are kept in a list so that unregisterAll,
 * also reached through close, can unregister every one and empty the list.
 */
package com.lanraria.siteremote;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lanraria.events.EventBus;
import com.lanraria.events.SystemEvent;

import java.util.ArrayList;
import java.util.List;

public class EventBusPublisher {
	private Context context;
	private List<BroadcastReceiver> broadcastReceivers = new ArrayList<BroadcastReceiver>(10);

	public EventBusPublisher(Context context) {
		this.context = context;
	}
	
	public void close() {
		unregisterAll();
	}
	
	public void registerReceiver(BroadcastReceiver receiver, IntentFilter filter) {
		// The receiver is recorded before it is registered so that unregisterAll can reach it
		// later.
		broadcastReceivers.add(receiver);
		this.context.registerReceiver(receiver, filter);
	}

	public void registerStatusEvent(String action, final SystemEvent.EventType e, final String source) {
		registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				EventBus.post(new SystemEvent(e, source));
			}
		}, new IntentFilter(action));
	}
	
	public void unregisterAll() {
		for (BroadcastReceiver br : broadcastReceivers)
			context.unregisterReceiver(br);
		broadcastReceivers.clear();
	}
}
