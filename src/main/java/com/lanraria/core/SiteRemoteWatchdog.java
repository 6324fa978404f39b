/*
 * Requests an app restart when a registered SiteRemote connection stops pinging. Each
 * SiteRemotePing event resets lastPingUptime. A background thread, started from the settings
 * callback only when reset is enabled, checks once a minute whether the device is registered, the
 * last ping is older than maxPingAgeMs and the user is idle. When all three hold, it posts a
 * RestartEvent.
 */
package com.lanraria.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.SystemClock;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.activitytracker.ActivityTracker2;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.SiteRemotePing;
import com.lanraria.events.Subscribe;
import com.lanraria.util.Log;

public class SiteRemoteWatchdog implements Marker {

	EventBusDispatcher eventBus;
	ActivityTracker2 activityTracker;
	/**
	 * One hour by default, kept when the configured age can't be read.
	 */
	long maxPingAgeMs = 3600000 ;
	boolean resetEnabled = false;
	Thread watchdogThread;
	long lastPingUptime;
	Context context;
	ConfigManager configurations;
	
	@Inject
	public SiteRemoteWatchdog(EventBusDispatcher eventBus,ActivityTracker2 activityTracker, ContextHolder contextProvider, ConfigManager configurations) {
		this.eventBus = eventBus;
		this.activityTracker = activityTracker;
		this.configurations = configurations;
		this.context = contextProvider.getContext();
		watchdogThread = new Thread( new Runnable() {
			
			@Override
			public void run() {
				// Kept across restarts of the inner loop, so the warning is logged once while a
				// RestartEvent is posted every minute the condition holds.
				boolean didRestart = false;
				while ( true )
				{
					// Any exception, including an interrupted sleep, is swallowed and the inner
					// loop starts again.
					try {
						while ( true ) {
							// Registration is read before the minute's sleep, and the check after
							// waking uses that value.
							boolean registered = isRegistered();
							
							Thread.sleep(60000 );
							
							if ( registered) 
							{
								long systemTime = SystemClock.uptimeMillis();
								if ( (lastPingUptime + maxPingAgeMs) < systemTime && ! activityTracker.isUserActive() ) {
									if (! didRestart)
										Log.getInstance().warn(  Log.AppNames.kioskApp, 0, "SiteRemote did not respond in time.");
									
									eventBus.post(new RestartEvent(this));
									didRestart = true;
								}
							}
						}
					} catch (Exception e) {
					}
				}
			}
		}
		);
		// Counting from construction gives a full ping age of grace before the first restart.
		lastPingUptime=SystemClock.uptimeMillis();
		eventBus.register(this);
		
		configurations.loadSettings(new ConfigManager.LoadCallback()
		{
			@Override
			public void onLoaded(Configuration2 configuration) {
				try
				{
					resetEnabled = configuration.getBoolean("RemoteMonitoring/Reset/@enabled");
				} catch ( Exception e) {}
				try
				{					
					// Minutes to milliseconds: 30 gives 1800000 ms.
					maxPingAgeMs = configuration.getInteger("RemoteMonitoring/Reset/MaxPingAgeInMinutes/text()" ).intValue() * 60 * 1000;
				} catch ( Exception e) {}
				if ( resetEnabled) watchdogThread.start();
			}

			@Override
			public void onError(Exception e) {
				if ( resetEnabled) watchdogThread.start();
			}
		} );
	}
	
	private boolean isRegistered() {
		// The device counts as registered when the SiteRemote preferences hold a guid entry.
		SharedPreferences p = context.getSharedPreferences("SiteRemote", 0);
    	return p.contains("guid");
	}

	@Subscribe
	public void handleSiteRemotePing(SiteRemotePing ping)
	{
		lastPingUptime = SystemClock.uptimeMillis();
	}
}
