package com.lanraria.android.objectmodel.core;

import android.content.Context;
import android.webkit.WebView;

import com.lanraria.android.json.rpc.RPCInterface;

import org.json.JSONObject;

/* battery:
 *  
 *  JSONObject registerChangedListener(int handle, int callback) 
 *  // returns the current status and fires callback with {"percentage": 23, "plugged": "ac", "status": "charging"} 
 *  // plugged can be [battery, usb, ac, unknown] 
 *  // status can be [charging, discharging, full, not-charging, unknown] 
 *  
 *  void registerLowListener(int handle, int callback) 
 *  used to fire callback when battery level is low 
 *  void registerOkayListener(int handle, int callback) 
 *  used to fire callback when battery level is okay 
 *  this component does nothing but signal the callbacks 
 */
@RPCInterface("battery")
public class BatteryMonitorComponent {
	ResourceManager resourceManager;
	Context context;
	
	public BatteryMonitorComponent(Context context, ResourceManager rm) {
		resourceManager = rm;
		this.context = context;
	}
	
	public int create() {
		// The monitor is bound to the view making this RPC call, and its callbacks are dispatched
		// there.
		WebView wv = ObjectModel.CurrentCallingView;
		BatteryMonitor timer = new BatteryMonitor(resourceManager, context, wv);
		// This id is the handle that the other methods resolve through resourceManager.
		return timer.getId();
	}

	private BatteryMonitor resolve(int handle) {
		// A handle naming another resource type fails this cast; a null result makes each caller
		// do nothing.
		return (BatteryMonitor)resourceManager.get(handle);
	}
	

	public JSONObject registerChangedListener(int handle, int callback) {
		BatteryMonitor monitor = resolve(handle);
		// Returns null, with no listener registered, when the handle does not resolve.
		return monitor == null ? null : monitor.registerChangedListener(callback);	
	}
	
	public void registerLowListener(int handle, int callback) {
		BatteryMonitor monitor = resolve(handle);
		if(monitor != null)
			monitor.registerLowListener(callback);	
	}
	
	public void registerOkayListener(int handle, int callback) {
		BatteryMonitor monitor = resolve(handle);
		if(monitor != null)
			monitor.registerOkayListener(callback);	
	}

	/**
	 * Unknown handles are ignored, so destroying twice does nothing the second time.
	 */
	public void destroy(int handle) {
		BatteryMonitor timer = resolve(handle);
		if(timer != null)
			timer.destroy();
	}

	
}
