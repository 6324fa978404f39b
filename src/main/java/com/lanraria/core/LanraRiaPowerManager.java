/*
 * Works out the screen and keyboard state from browser activity, a daily sleep window, battery
 * power and suspend requests, and sends it to WakeLockService. State lives in fields guarded by
 * lock. Battery broadcasts, timer tasks, browser activation events, the configuration callback and
 * a 15-second periodic check all change that state and then call updateScreenState. Configuration
 * is loaded at construction and again by release, which rebuilds the sleep, wake and daily reboot
 * timers. dispose unregisters everything and returns the screen to the default state.
 */
package com.lanraria.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.os.Handler;
import android.os.SystemClock;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.browser.BrowserActivatedEvent;
import com.lanraria.browser.BrowserDeactivatedEvent;
import com.lanraria.events.EventBus;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.util.Log;

import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.joda.time.Duration;

public class LanraRiaPowerManager implements ScreenPowerController{
	static String logTag = "LanraRiaPowerManager";
	private final DeviceAdmin deviceAdmin;
	private final ShellExecutor shellExecutor;
	Context context;
	/**
	 * Guards the sleep, battery, browser and timer state shared by broadcast receivers, timer
	 * threads, the executor and event handlers.
	 */
	Object lock = new Object();
	
	Timer sleepTimer;
	Timer wakeTimer;
	Timer restartTimer;
	
	/**
	 * Set by acquire and cleared by refresh; while it is set and the browser is active, the screen
	 * is forced off.
	 */
	boolean browserSuspended = false;
	/**
	 * True while inside the daily sleep window; set by scheduleFromConfig and by the sleep and
	 * wake timer tasks.
	 */
	boolean sleeping = false;
	boolean browserActive = false;
	boolean bright = false;
	
	private boolean  sleepOnBattery = false;
	private boolean unplugged = false;
	
	private boolean screenOn = true;
	private boolean restartEnabled = false;
	private int restartDelaySeconds = 0;
	/**
	 * Uptime at construction, the point from which the restart delay is counted.
	 */
	private long startUptime;
	private Handler mainHandler;

	private boolean keepScreenOn = false;

	private boolean disposed = false;

	private EventBusDispatcher eventBus;

	ScheduledFuture<?> pollFuture;


	ConfigManager configurations;

	private BroadcastReceiver batteryReceiver;
	
	/**
	 * The last state WakeLockService accepted, so ScreenConfigurationChangedEvent is posted only
	 * on a change.
	 */
	ScreenState screenState;

	ScheduledExecutorService executorService;

	private BroadcastReceiver screenOnReceiver;

	private BroadcastReceiver screenOffReceiver;

	@Inject
	public LanraRiaPowerManager(Context context, DeviceAdmin deviceAdmin, ShellExecutor shellExecutor
			, ConfigManager configurations, ScheduledExecutorService executorService, EventBusDispatcher eventBus) {
		this.context = context;
		this.deviceAdmin= deviceAdmin;
		this.shellExecutor = shellExecutor;
		this.configurations = configurations;
		this.executorService= executorService;
		this.eventBus = eventBus;
		registerScreenReceivers(context);
		// browserActive is still false here, so this first update applies DEFAULT before any
		// configuration is read.
		updateScreenState();
		startUptime = SystemClock.uptimeMillis();
		mainHandler = new Handler(context.getMainLooper());
		registerBatteryReceiver();
		EventBus.register(this);
		loadConfiguration();
    	
		// Reapplies the state every 15 seconds, which also retries after startService was refused.
		pollFuture = executorService.scheduleAtFixedRate(() -> periodicCheck(), 15, 15, TimeUnit.SECONDS);
	}

	private void registerBatteryReceiver() {
		batteryReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				synchronized ( lock) {
					onBatteryChanged(intent);
				}
			}
		};

		// register for battery changes
		Intent batteryIntent = context.registerReceiver(batteryReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
		// ACTION_BATTERY_CHANGED is sticky, so registering returns the current battery intent and
		// the plugged state is known at once.
		if( batteryIntent != null) {
			onBatteryChanged(batteryIntent);
		}
	}
	private void applyScreenState(ScreenState state)
	{
		Intent intent = new Intent(context, WakeLockService.class);
		intent.setAction(WakeLockService.screenConfigurationAction);
		intent.putExtra(WakeLockService.extraScreenConfiguration, state.getValue());
		try {
			context.startService(intent);
		} catch( IllegalStateException ispe) {
			// startService can throw IllegalStateException when the app may not start services,
			// for example from the background. The state is then not recorded and no event is
			// posted, so a later update tries again.
			return;
		}

		if ( screenState != state) {
			screenState = state;
			EventBus.post(new ScreenConfigurationChangedEvent(state));
		}
	}

	private void scheduleFromConfig(Configuration2 _config)
	{
		final Configuration2 config = _config;
		// After dispose no timers are created, which also stops running timer tasks from
		// scheduling new ones.
		if ( disposed )
			return;
		// The previous timers are cancelled first, so a reload does not leave them running
		// alongside the new ones.
		cancelTimers();
		wakeTimer = new Timer(logTag,true);
		sleepTimer = new Timer( logTag, true);
		restartTimer = new Timer(logTag, true);
	     
		boolean sleepEnabled = config.getBoolean("System/SleepMode/DailySleepMode/@enabled");
		// Configured times are seconds since midnight, turned into minutes here: 79200 / 60 =
		// 1320, which nextOccurrence reads as 22:00.
		int sleepTimeMinutes = config.getInteger("System/SleepMode/DailySleepMode/Sleep/Time/text()") / 60;
		int wakeTimeMinutes = config.getInteger("System/SleepMode/DailySleepMode/Wake/Time/text()") / 60;
		
		boolean restartOnceEnabled = config.getBoolean("System/Restart/SystemRestart/@enabled");
		int restartOnceTimeMinutes = config.getInteger("System/Restart/SystemRestart/Time/text()") / 60;
	    
	    // Equal sleep and wake times define no window and go to the else branch, where sleeping
	    // simply follows the enabled flag.
	    if ( sleepEnabled && sleepTimeMinutes != wakeTimeMinutes)
	    {
	    	Date sleepTime = nextOccurrence(sleepTimeMinutes);
	    	Date wakeTime = nextOccurrence(wakeTimeMinutes);
	    	
	    	// If the next wake comes before the next sleep, the current time lies inside the
	    	// window. For sleep 22:00, wake 06:00 and now 23:00, the next wake is 06:00 tomorrow
	    	// and the next sleep 22:00 tomorrow, so sleeping is true.
	    	sleeping = wakeTime.before(sleepTime);
	    	
	    	sleepTimer.schedule( new TimerTask() 
	    	{
	    		@Override
	    		public void run() {
	    			synchronized( lock )
	    			{
	    				sleeping = true;
	    				updateScreenState();
	    				// Each task runs once; rebuilding all timers schedules the next occurrence
	    				// of each time.
	    				scheduleFromConfig(config);
	    			}
	    		}	
	    	}, sleepTime);

	    	wakeTimer.schedule( new TimerTask() 
	    	{
	    		@Override
	    		public void run() {
	    			synchronized( lock )
	    			{
	    				sleeping = false;
	    				updateScreenState();
	    				scheduleFromConfig(config);
	    			}
	    		}	
	    	}, wakeTime);
	    }
	    else
	    	sleeping = sleepEnabled;
	    
	    
	    if ( restartOnceEnabled  )
	    {
	    	Date restartTime = nextOccurrence(restartOnceTimeMinutes);	
	    	restartTimer.schedule( new TimerTask() 
	    	{
	    		@Override
	    		public void run() {
		    			synchronized( lock )
		    			{
		    				// The reboot is issued only while the browser is active; either way
		    				// the timers are rescheduled.
		    				if ( browserActive)
			    			{
			    				// The result is checked in a callback, and a failed reboot is only
			    				// logged.
			    				ShellExecutor.ShellResult r = shellExecutor.executeWithTimeout(true, Duration.millis(10000), "reboot");
			 		    		r.setCallback(() ->
			 		    		{
			 		    			if ( r.hasFailed() )
			 		    				Log.getInstance().error (  Log.AppNames.kioskApp, 1000, "Could not reboot." );
								});
			    			}
		    				scheduleFromConfig(config);
		    			}
	    		}
	    	}, restartTime);
	    }
	    
	    updateScreenState();
	}
	
	private void cancelTimers()
	{
		if ( wakeTimer != null )
		{
			wakeTimer.cancel();
			wakeTimer.purge();
		}
		if ( sleepTimer != null )
		{
			sleepTimer.cancel();
			sleepTimer.purge();
		}
		if ( restartTimer != null )
		{
			restartTimer.cancel();
			restartTimer.purge();
		}
	}

	private void unregisterReceivers() {
		context.unregisterReceiver(screenOnReceiver );
		context.unregisterReceiver(screenOffReceiver);
		
		context.unregisterReceiver(batteryReceiver);
	}
	
	@Override
	public boolean isEnabled()
	{
		return screenOn;
	}
	
	private void onBatteryChanged(Intent intent) {
		int batteryPlugged = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
		// EXTRA_PLUGGED is 0 on battery; a missing extra gives -1, which counts as plugged.
		unplugged = batteryPlugged == 0;

		android.util.Log.d(logTag,"Device plugged:" + (!unplugged) );
		updateScreenState();
	}
	
	private void updateScreenState()
	{
		if ( browserActive)
		{
    		// While the browser is active, off takes priority when it is suspended, inside the
    		// sleep window, or on battery with SleepOnBattery set.
    		if  ( browserSuspended || sleeping || ( sleepOnBattery && unplugged) )
    		{
    			applyScreenState(ScreenState.SCREEN_AND_KEYBOARD_OFF);
    		}
    		else
    		{
    			if ( bright)
    				applyScreenState(ScreenState.SCREEN_AND_KEYBOARD_BRIGHT );
    			else
    				applyScreenState(ScreenState.SCREEN_AND_KEYBOARD_BRIGHT);
    		}	    		
		}
		else
    		applyScreenState(ScreenState.DEFAULT);
	}
	
	/**
	 * Builds today's time with seconds zeroed, then moves it forward a day at a time until it is
	 * not in the past. At 23:00, 1320 gives 22:00 tomorrow; at 05:00, 360 gives 06:00 today.
	 */
	private Date nextOccurrence( int dayTimeMinutes ) {
		Calendar c = Calendar.getInstance();
	    c.set ( Calendar.HOUR_OF_DAY, dayTimeMinutes/60 );
	    c.set ( Calendar.MINUTE, dayTimeMinutes%60);
	    c.set ( Calendar.SECOND,0);
	    
	    while ( c.before(Calendar.getInstance() ) )
	    	c.add ( Calendar.DATE, 1);
	    
	    return c.getTime();
	}

	@Override
	public void release() {
		// Reloading the configuration rebuilds the timers and reapplies the screen state.
		loadConfiguration();
	}

	@Override
	public void acquire() {	
		browserSuspended = true;
		updateScreenState();
	}
	@Override
	public void dispose() {	
		synchronized ( lock)
		{
			EventBus.unregister(this);
			unregisterReceivers();
			// Clearing browserActive makes the final update apply DEFAULT, and disposed keeps
			// running timer tasks from creating new timers.
			browserActive = false;
			sleeping = false;
			disposed = true;
			cancelTimers();
			// cancel(true) also interrupts a check that is in progress.
			pollFuture.cancel(true);
			updateScreenState();
		}
	}

	private void loadConfiguration() {
		configurations.loadSettings( new ConfigManager.LoadCallback()
		{			
			@Override
			public void onLoaded(Configuration2 configuration) {
				synchronized ( lock)
				{
					android.util.Log.d(logTag,"init from configuration ...");
					sleepOnBattery = configuration.getBoolean("System/SleepMode/SleepOnBattery/text()");
					
	  	  		    restartEnabled = configuration.getBoolean("System/Restart/LanraRiaRestart/@enabled");
	  	  		    restartDelaySeconds = configuration.getInteger("System/Restart/LanraRiaRestart/Time/text()");

	  	  		    keepScreenOn =configuration.getBoolean("System/KeepScreenOn/text()");
	  	  		    
	  	  		    // scheduleFromConfig cancels the timers as well, so this call only repeats
	  	  		    // that step.
	  	  		    cancelTimers();
	  	  		    scheduleFromConfig(configuration);
				}
			}			
			@Override
			public void onError(Exception e) 
			{
				Log.getInstance().error(  Log.AppNames.kioskApp, 1000, "Power Manager could not read config");					
			}
		} );
	}
	private void periodicCheck()
	{
		synchronized ( lock) {
			updateScreenState();
		}
	}
	
	private void registerScreenReceivers(Context context) {
		String intent;
		
		// register for screen state
		screenOnReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, final Intent intent) {
		    	screenOn = true;
		    }
		};
		intent = Intent.ACTION_SCREEN_ON;
		context.registerReceiver(screenOnReceiver, new IntentFilter(intent));
		
		screenOffReceiver = new BroadcastReceiver() {
		    @Override
		    public void onReceive(final Context context, final Intent intent) {
		    	screenOn = false;
		    	
		    	// When the screen turns off while it should stay on (not suspended, KeepScreenOn
		    	// set, browser active, outside the sleep window and not sleeping on battery),
		    	// refresh wakes it again.
		    	if ( ! browserSuspended )
		    	{
			    	if ( keepScreenOn )
			    	{
			    		if ( browserActive && !sleeping && !( sleepOnBattery && unplugged ) )
			    		{
			    			refresh();
			    		}
			    	}
		    	}
		    }
		};
		intent = Intent.ACTION_SCREEN_OFF;
		context.registerReceiver(screenOffReceiver, new IntentFilter(intent));
	}
	

	@Override
	public void refresh() {
		// Clearing the suspend lets the next updateScreenState turn the screen back on, at the
		// latest on the 15-second check; the wake-up intent itself is sent right away.
		browserSuspended = false;
		
		Intent intent = new Intent(context, WakeLockService.class);
		intent.setAction(WakeLockService.wakeUpAction);
		try {
			context.startService(intent);
		} catch( IllegalStateException ispe) {
		}
	}
	
	@Subscribe
	public void handleBrowserActivatedEvent(BrowserActivatedEvent evt) {
		synchronized ( lock)
		{
			browserActive = true;
			updateScreenState();
		}
	}
	@Subscribe
	public void handleBrowserDeactivatedEvent(BrowserDeactivatedEvent evt) {
		synchronized ( lock)
		{
			browserActive = false;
			updateScreenState();
		}
	}

	@Override
	public void notifyRestartOpportunity() {
		if ( restartEnabled  )
		{
			// A restart is requested only after the configured delay since construction: a delay
			// of 3600 needs uptime above startUptime + 3600000 ms.
			if ( SystemClock.uptimeMillis() > startUptime + restartDelaySeconds *1000)
				eventBus.post( new RestartEvent(this) );
		}
	}
	
	/**
	 * Posted by applyScreenState with this manager as the event source.
	 */
	public class ScreenConfigurationChangedEvent extends EventObject 
	{
		ScreenState state;
		public ScreenConfigurationChangedEvent ( ScreenState state ) 
		{
			super ( LanraRiaPowerManager.this );
			this.state = state;
		}
		public ScreenState getState() { return state;	}
	}
}
