package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.lanraria.util.Log;

/**
 * Receives log messages sent as broadcast intents and passes them to the log.
 */
public class LogReceiver extends BroadcastReceiver {
    /**
     * Missing extras fall back to priority 20 and type 0. A missing message stays null and is
     * passed to the log unchanged.
     */
    @Override
    public void onReceive(Context context, Intent intent) {        
        // Extract all of the log message details from the intent:
        int priority = intent.getIntExtra("priority", 20);
        String facility = intent.getStringExtra("facility");
        int type = intent.getIntExtra("type", 0);
        String message = intent.getStringExtra("message");
        
        // Fall back to the default facility if none was given:
        if (facility == null) facility = Log.AppNames.lanraRiaAndroid;
        
        // Submit the message to the log manager (which will sort out all of the details):
        Log.getInstance().log(priority, facility, type, message);
    }
}
