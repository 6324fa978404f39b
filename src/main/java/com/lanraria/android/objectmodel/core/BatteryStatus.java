/*
 * Turns a battery-changed Intent into a rounded percentage plus the plugged and status strings
 * sent to JavaScript. Extras are read with -1 as the missing value, which falls through to 0
 * percent or "unknown". equals compares the three derived values, so BatteryStatusReceiver can
 * skip broadcasts that change nothing visible. toJSON builds the callback payload.
 */
package com.lanraria.android.objectmodel.core;

import android.content.Intent;
import android.os.BatteryManager;

import org.json.JSONException;
import org.json.JSONObject;

class BatteryStatus {

	final BatteryMonitor monitor;
	public BatteryStatus(BatteryMonitor monitor, Intent data) {
		this.monitor = monitor;
		
        int level = data.getIntExtra("level", -1);
        int scale = data.getIntExtra("scale", -1);
        int status = data.getIntExtra("status", -1);
        int plugged = data.getIntExtra("plugged", -1);
        // Stays 0 unless level is non-negative and scale positive. For example, level 1 and scale
        // 3 give round(33.33) = 33, and level 23 and scale 100 give 23.
        percentage = 0;
        if (level >= 0 && scale > 0)
            percentage = Math.round((level * 100.0f) / scale);
        
        this.status = getStatusString(status);
        this.plugged = getPluggedString(plugged);
		
	}
	@Override
	public boolean equals(Object other) {
		// Matches only when the percentage and both strings agree, so changes in extras that are
		// not read here, such as temperature, count as no change.
		if(other instanceof BatteryStatus) {
			BatteryStatus bs = (BatteryStatus)other;
			return (this.percentage == bs.percentage && this.plugged.equals(bs.plugged) && this.status.equals(bs.status));
		}
		return false;
	}
	
    private String getStatusString(int status) {
            // Codes with no case here, including the -1 default, stay "unknown".
            String statusStr = "unknown";
            switch(status) {
                    case BatteryManager.BATTERY_STATUS_CHARGING:
                            statusStr = "charging";
                            break;
                    case BatteryManager.BATTERY_STATUS_DISCHARGING:
                            statusStr = "discharging";
                            break;
                    case BatteryManager.BATTERY_STATUS_NOT_CHARGING:
                            statusStr = "not-charging";
                            break;
                    case BatteryManager.BATTERY_STATUS_FULL:
                            statusStr = "full";
                            break;
            }
            return statusStr;
    }

    private String getPluggedString(int plugged) {
            String pluggedStr = "unknown";
            switch(plugged) {
                    // A plugged value of 0 means no power source is connected. Unmatched values,
                    // such as the -1 default, give "unknown".
                    case 0:
                            pluggedStr = "battery";
                            break;
                    case BatteryManager.BATTERY_PLUGGED_AC:
                            pluggedStr = "ac";
                            break;
                    case BatteryManager.BATTERY_PLUGGED_USB:
                            pluggedStr = "usb";
                            break;
            }
            return pluggedStr;
    }

    
    final JSONObject toJSON() {
    	JSONObject result = new JSONObject();
    	// The keys are constants and the values are an int or strings, so put is not expected to
    	// throw. If it did, a partial object would be returned.
    	try {
    		result.put("percentage", percentage);
    		result.put("plugged", plugged);
    		result.put("status", status);
    	} catch(JSONException e) {}
    	return result;
    }
	private int percentage;
	private String plugged;
	private String status;
}
