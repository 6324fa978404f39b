/*
 * Forwards battery-changed broadcasts to a WebView callback with the status as JSON, but only when
 * the percentage, plugged or status string differs from the last one it reported. state holds that
 * last reported status and is null until the first dispatch.
 */
package com.lanraria.android.objectmodel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.lanraria.android.events.CallbackDispatcher;

class BatteryStatusReceiver extends BroadcastReceiver {
	
	final BatteryMonitor monitor;
	int handle;
	BatteryStatus state;

	public BatteryStatusReceiver(BatteryMonitor batteryMonitor, int callback) {
		monitor = batteryMonitor;
		handle = callback;
	}

	@Override
    public void onReceive(Context context, Intent intent) {
    	
    	BatteryStatus current = new BatteryStatus(this.monitor, intent);
    	// state is updated only after the registration check, so broadcasts arriving after removal
    	// never change it.
    	if(state == null || !state.equals(current)) {
	        // don't bother processing for removed listeners (or dead monitors)
    		if(monitor.receivers.contains(this)) {
    			// remember the last reported status so unchanged broadcasts are skipped
    			state = current;
	    		BatteryStatus status = new BatteryStatus(monitor, intent);
	        	// A collected WebView means nobody is listening, so the monitor is destroyed and
	        	// all of its receivers are unregistered.
	        	WebView wv = monitor.webview.get();
	        	if(wv != null)
	        		CallbackDispatcher.dispatch(wv, handle, null, status.toJSON());
	        	else 
	        		monitor.destroy();
	    	}
	    }
    }
}
