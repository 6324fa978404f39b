/*
 * Relays a battery low or okay broadcast to a WebView callback handle with no payload, as long as
 * this receiver is still listed in its monitor.
 */
package com.lanraria.android.objectmodel.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.webkit.WebView;

import com.lanraria.android.events.CallbackDispatcher;

class BatteryEventReceiver extends BroadcastReceiver {
	final BatteryMonitor monitor;
	int handle;

	public BatteryEventReceiver(BatteryMonitor batteryMonitor, int callback) {
		monitor = batteryMonitor;
		this.handle = callback;
	}
	
    @Override
    public void onReceive(Context context, Intent intent) {
        // don't bother processing for removed listeners (or dead monitors)
    	if(monitor.receivers.contains(this)) {
    		// The monitor holds the WebView weakly. Once the WebView has been collected there is
    		// nobody to notify, so the whole monitor is torn down, which unregisters every
    		// receiver.
    		WebView wv = monitor.webview.get();
	    	if(wv != null)
	    		CallbackDispatcher.dispatch(wv, handle, null);
	    	else
	    		monitor.destroy();
    	}
    }
}
