/*
 * Tracks battery state and pushes changes to RPC callback listeners. The constructor registers a
 * receiver for ACTION_BATTERY_CHANGED and seeds the cached status from the Intent that
 * registration returns. Each later broadcast becomes a BatteryStatus and is compared with the
 * cache. Only when it differs does it replace the cache and go out as JSON to every registered
 * handle. getStatus reads the cache, and dispose unregisters the receiver.
 */
package com.lanraria.objectmodel.system;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.google.inject.Inject;
import com.lanraria.core.BroadcastController;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@RPCInterface("system.battery")
public class Battery implements Disposable {
	/**
	 * Guarded by synchronizing on the list itself, in register, unregister and the broadcast loop
	 * alike. Duplicates are allowed, so a handle registered twice receives two callbacks per
	 * change, and one unregister removes only one of them.
	 */
	private List<Integer> changeListeners;
	private BatteryStatusReceiver batteryStatusReceiver;
	private final BroadcastController broadcast;
	private ObjectModel objectModel;
	private BatteryStatus status;

	@Inject
	public Battery(BroadcastController broadcast, ObjectModel objectModel) {
		this.broadcast = broadcast;
		this.objectModel = objectModel;
		
		batteryStatusReceiver = new BatteryStatusReceiver();
		changeListeners = new ArrayList<Integer>();
		IntentFilter batteryStatusChangedFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);

		// If registration returns null, BatteryStatus falls back to its full-on-AC defaults.
		Intent batteryStatus = broadcast.registerReceiver(batteryStatusReceiver, batteryStatusChangedFilter);
		status = new BatteryStatus(batteryStatus);
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		broadcast.unregisterReceiver(batteryStatusReceiver);		
	}

	@RPCMethod("status")
	public JSONObject getStatus() {
		// Returns the last cached status and never queries the battery directly.
		return status.toJSON();
	}
	
	@RPCMethod("registerChangedListener")
	public void registerChangedListener(int callbackHandle) {
		synchronized(changeListeners) {
			changeListeners.add(callbackHandle);
		}
	}
	
	@RPCMethod("unregisterChangedListener")
	public void unregisterChangedListener(int callbackHandle) {
		synchronized(changeListeners) {
			// Remove by value, not by index
			changeListeners.remove(Integer.valueOf(callbackHandle));
		}
	}

	class BatteryStatusReceiver extends BroadcastReceiver
	{
		public BatteryStatusReceiver() {
			
		}
		
		@Override
		public void onReceive(Context context, Intent intent) {
			BatteryStatus newStatus = new BatteryStatus(intent);
			
			//If the status is the same as the current status, don't update listeners.
			if(status != null
			   && status.equals(newStatus))
				return;
			
			// Inside the receiver, status is the outer cached BatteryStatus, not the string field
			// of the same name in BatteryStatus.
			status = newStatus;
			
			synchronized(changeListeners) {
				for(int listenerHandle : changeListeners) {
					objectModel.sendCallback(listenerHandle, null, status.toJSON());
				}
			}				
		}
		
	}

	class BatteryStatus
	{
		private int percentage;
		private String plugged;
		private String status;
		

		public BatteryStatus(Intent batteryChangedIntent) {
			// These defaults are kept only when there is no Intent. Once an Intent is given,
			// percentage is reset to 0 and status and plugged are recomputed.
			percentage = 100;
			plugged = "ac";
			status = "full";

			if(batteryChangedIntent == null)
				return;
			
			int level = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
            int scale = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
            // A missing status extra defaults to full, and a missing plugged extra defaults to AC.
            int mStatus = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_FULL);
            int mPlugged = batteryChangedIntent.getIntExtra(BatteryManager.EXTRA_PLUGGED, BatteryManager.BATTERY_PLUGGED_AC);

			percentage = 0;
            // With level 37 and scale 50 this gives 74. A missing level or a non-positive scale
            // leaves 0.
            if(level >= 0 && scale > 0)
            	percentage = Math.round(100.0F * level / scale);
            
    		status = getStatusString(mStatus);
    		plugged = getPluggedString(mPlugged);
		}

		private JSONObject toJSON()
		{
			JSONObject retVal = new JSONObject();

			try {
				retVal.put("percentage", percentage);
				retVal.put("plugged", plugged);
				retVal.put("status", status);
			} catch (JSONException e) {
				//Should not be possible.
			}

			return retVal;
		}

		@Override
		public boolean equals(Object o) {
			// Equality compares all three reported fields, and that comparison decides whether
			// listeners are notified.
			if(!(o instanceof BatteryStatus))
				return false;
			
			BatteryStatus stat = (BatteryStatus)o;
			
			if(percentage != stat.percentage
			   || !plugged.equals(stat.plugged)
		       || !status.equals(stat.status))
				return false;
			
			return true;
		}
		
		
		private String getPluggedString(int mPlugged)
		{
			switch (mPlugged)
			{
				case BatteryManager.BATTERY_PLUGGED_AC:
					return "ac";
				case BatteryManager.BATTERY_PLUGGED_USB:
					return "usb";
				// A value of 0 means no power source. Any value other than AC, USB or 0 becomes
				// "unknown".
				case 0:
					return "battery";
				default:
					return "unknown";
			}
		}

		private String getStatusString(int mStatus)
		{
			// Any status code other than the four listed, such as an unknown one, maps to
			// "unknown".
			switch (mStatus)
			{
				case BatteryManager.BATTERY_STATUS_CHARGING:
					return "charging";
				case BatteryManager.BATTERY_STATUS_DISCHARGING:
					return "discharging";
				case BatteryManager.BATTERY_STATUS_FULL:
					return "full";
				case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
					return "not-charging";
				default:
					return "unknown";
			}
		}
	}	
}
