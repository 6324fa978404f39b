/*
 * Owns the battery broadcast receivers created for one WebView. Each is registered on the shared
 * Context and kept in receivers so that destroy can unregister them all. The receivers read
 * receivers and webview back from here: a receiver no longer in the list ignores broadcasts, and a
 * collected WebView makes it call destroy.
 */
package com.lanraria.android.objectmodel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.webkit.WebView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class BatteryMonitor extends Resource {
	/**
	 * Held weakly so that an outstanding registration does not keep the WebView from being garbage
	 * collected.
	 */
	WeakReference<WebView> webview;
	List<BroadcastReceiver> receivers = new ArrayList<BroadcastReceiver>();
	Context context;
	public BatteryMonitor(ResourceManager rm, Context context, WebView webview) {
		super(rm);
		this.webview = new WeakReference<WebView>(webview);
		this.context = context;
	}
	
	public JSONObject registerChangedListener(int callback) {
		BroadcastReceiver br = new BatteryStatusReceiver(this, callback);
		// Battery-changed is a sticky broadcast, so registerReceiver also returns the latest one,
		// which becomes the status returned to the caller right away.
		Intent intent = context.registerReceiver(br, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		receivers.add(br);
		return new BatteryStatus(this, intent).toJSON();		
	}
	
	public void registerLowListener(int callback) {
		BroadcastReceiver br = new BatteryEventReceiver(this, callback);
		context.registerReceiver(br, new IntentFilter(Intent.ACTION_BATTERY_LOW));
		receivers.add(br);
	}
	
	public void registerOkayListener(int callback) {
		BroadcastReceiver br = new BatteryEventReceiver(this, callback);
		context.registerReceiver(br, new IntentFilter(Intent.ACTION_BATTERY_OKAY));
		receivers.add(br);
	}
	
	@Override
	public void destroy() {
		for(BroadcastReceiver receiver : receivers) {
			context.unregisterReceiver(receiver);
		}
		// Emptying the list makes any late onReceive calls fail their contains check and do
		// nothing.
		receivers.clear();
		super.destroy();
	}
}
