package com.lanraria.util;

import android.content.Context;
import android.content.Intent;

import com.lanraria.core.LogReceiver;
import com.lanraria.events.Subscribe;

/**
 * Used in the processes other than the main one: hands each log event on to the main process's
 * LogReceiver as a broadcast.
 */
public class WatchdogLogHandler {

	private final Context context;

	public WatchdogLogHandler(Context context) {
		this.context = context;
	}

	@Subscribe
	public void onLogEvent(Log.LogEvent event) {
		Intent intent = new Intent(context, LogReceiver.class);
		intent.putExtra("priority", event.getPriority());
		intent.putExtra("facility", event.getTag());
		intent.putExtra("type", event.getType());
		intent.putExtra("message", event.getMessage());
		context.sendBroadcast(intent);
	}
}
