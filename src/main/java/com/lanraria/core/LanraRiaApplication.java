/*
 * Sets up the application's dependency injection, crash handling and logging when the process
 * starts, and removes the log handlers when it ends. onCreate builds one Guice injector from the
 * base module, the RoboGuice default module and, only in the main process, the main module. The
 * mainProcess flag it stores picks one of two setups: the main process injects this object's
 * fields, keeps the power controller and blackboard, may start the SiteRemote service and writes
 * log files, while any other process only registers a watchdog log handler. onTerminate reads the
 * same flag to undo the matching setup.
 */
package com.lanraria.core;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import androidx.multidex.MultiDexApplication;

import app.settings.Configuration2;
import app.settings.ConfigManager;
import io.files.AssetFileOpener;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.google.inject.Module;
import com.google.inject.util.Modules;
import com.lanraria.events.EventBus;
import com.lanraria.licensing.LanraRiaLicense;
import com.lanraria.siteremote.SiteRemoteService;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.ui.UIHandler;
import com.lanraria.util.LocalLogHandler;
import com.lanraria.util.Log;
import com.lanraria.util.ProcessManager;
import com.lanraria.util.WatchdogLogHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;

import net.danlew.android.joda.JodaTimeAndroid;

import roboguice.RoboGuice;

/**
 * Entry point for LanraRia. Configures Injection and logging.
 * 
 */
public class LanraRiaApplication extends MultiDexApplication implements ExecutorProvider {
	/**
	 * Package names of the two editions; isLiteEdition compares the running package against
	 * litePackageName.
	 */
	public static String fullPackageName = "com.lanraria.android.full";
	public static String litePackageName = "com.lanraria.android.lite";
	
	private ScreenPowerController powerManager;
	@Inject	private ConfigManager configurations;
	@Inject private ContextHolder contextProvider;
	private LocalLogHandler localLogHandler;
	private WatchdogLogHandler watchdogLogHandler;
	/**
	 * Set once in onCreate and read again in onTerminate, so both methods take the same branch.
	 */
	private boolean mainProcess;
	@Inject private AssetFileOpener fileInputStreamProvider;
	public BlackboardManagerInterface blackboardManager;
	@Inject private LanraRiaLicense licenseChecker;
	@Inject private LicenseStore licenseProvider;
	@Inject private Log log;
	@Inject private ScheduledExecutorService scheduledExecutorService;
	
	/**
	 * Null until isLiteEdition first runs; after that it holds the cached answer.
	 */
	private Boolean cachedLiteCheck = null;
	
	static
	{
		// Runs once when the class loads, before onCreate asks RoboGuice for an injector.
		RoboGuice.setUseAnnotationDatabases(false); //don't use manifest scaning
	}
	
	@Override
	public ScheduledExecutorService getScheduledExecutor()
	{
		// Null outside the main process, because injectMembers only runs there.
		return scheduledExecutorService;
	}
	
	public LanraRiaLicense getLicenseChecker()
	{
		return licenseChecker;
	}
	
	public LicenseStore getLicenseProvider()
	{
		return licenseProvider;
	}
	
	/**
	 * Determines whether this is the lite edition of LanraRia.
	 * @return True for the lite edition.
	 */
	public boolean isLiteEdition()
	{
		// The package name is compared once and the result reused: a package of
		// com.lanraria.android.lite gives true, and com.lanraria.android.full or any other name
		// gives false.
		if (cachedLiteCheck == null)
		{
			cachedLiteCheck = this.getPackageName().equals(litePackageName);
		}
		
		return cachedLiteCheck;
	}
	
	@Override
	public void onCreate()
	{
		// Installed before super.onCreate so a crash during platform startup is still written to
		// the Android log.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler()
		{
			@Override
			public void uncaughtException(Thread thread, Throwable t)
			{
				android.util.Log.e("ERROR", "Exception in thread: " + thread.getName()); //not using internal logger yet
				t.printStackTrace();
			}
		});
		
		super.onCreate();

		// Stands in until the injector exists and the CrashHandler binding can be installed below.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			public void uncaughtException(Thread thread, final Throwable t) {
				t.printStackTrace();
			}
		});

		JodaTimeAndroid.init(this);
		
		List<Module> modules = new ArrayList<Module>();
		// first the base modules
		modules.add(new LanraRiaApplicationModuleBase());
		// roboguice modules
		modules.add(RoboGuice.newDefaultRoboModule(this));
		
		//are we in the main process
		this.mainProcess = new ProcessManager(this).isMainProcess();
		// LanraRiaApplicationModuleMain binds the power controller and blackboard that the
		// main-process branch below fetches, so it has to be added whenever that branch runs.
		if (this.mainProcess) {
			modules.add(new LanraRiaApplicationModuleMain());
		}
		
        // All modules are combined into a single base injector, so singletons are shared by
        // everything this process injects.
        Injector roboInjector = RoboGuice.getOrCreateBaseApplicationInjector(this, RoboGuice.DEFAULT_STAGE,
        		Modules.combine(modules));
        
        //set the context provider as early as possible
        (contextProvider = roboInjector.getInstance(ContextHolder.class)).setContext(this);
        
        // create the ui handler
        roboInjector.getInstance(UIHandler.class);
        
        //and set the real crash handler
        Thread.setDefaultUncaughtExceptionHandler(roboInjector.getInstance(Thread.UncaughtExceptionHandler.class));
		
		if(this.mainProcess)
		{
			// Fills the @Inject fields of this object; outside the main process they stay null,
			// and so do the getters that return them.
			roboInjector.injectMembers(this);
			powerManager = roboInjector.getInstance(ScreenPowerController.class);
			blackboardManager = roboInjector.getInstance(BlackboardManagerInterface.class);
			
			// only start the SiteRemote service if a guid has been stored
			if(this.getSharedPreferences("SiteRemote", MODE_PRIVATE).contains("guid"))
				{
				Intent intent = new Intent(this, SiteRemoteService.class);
				startService(intent);
			} 
			
			// create and register the local log file handler ...
			File externalStorageDirectory = Environment.getExternalStorageDirectory();
			// Without external storage no file handler is created, and the level setup below is
			// skipped.
			if(externalStorageDirectory != null)
			{
				// Log files go to <external storage>/LanraRia/Logs.
				localLogHandler = new LocalLogHandler(new File(externalStorageDirectory, "LanraRia/Logs"), "log");
				EventBus.getAsyncBus().register(localLogHandler);
			}

			
			// ... and apply the configured minimum log level
			if (localLogHandler != null) {
				// The configurations field was injected at injectMembers above, so it is set here.
				configurations.loadSettings(new ConfigManager.LoadCallback() {
					
					@Override
					public void onLoaded(Configuration2 settings) {
						try
						{
							// If the setting cannot be read as an integer, the
							// UnsupportedOperationException path sets the fixed level 20 instead.
							localLogHandler.setLevel(settings.getInteger("System/LogFiles/MinLogLevelPage/MinLogLevel/@choice"));
						}
						catch (UnsupportedOperationException e)
						{
							localLogHandler.setLevel(20);
						}
					}
					
					@Override
					public void onError(Exception e) {
						// errors are ignored, the handler keeps its level
					}
				});
			}
		
		} else {
			// Non-main processes skip injectMembers and send logs through this watchdog handler.
			watchdogLogHandler = new WatchdogLogHandler(this);
			EventBus.getAsyncBus().register(watchdogLogHandler);
		}
	}
	
	@Override
	public void onTerminate()
	{
		super.onTerminate();

		if (mainProcess)
		{
			// powerManager is only assigned in onCreate's main-process branch, which is the same
			// branch this one mirrors.
			powerManager.dispose();
			
			// ... remove the local log handler again
			if (localLogHandler != null) {
				// Unregistered before close so the async bus delivers no more events to a closed
				// handler.
				EventBus.getAsyncBus().unregister(localLogHandler);
				localLogHandler.close();
			}
		}
		else
		{
			if (watchdogLogHandler!= null)
			{
				EventBus.getAsyncBus().unregister(watchdogLogHandler);
			}
		}
	}
	
	/**
	 * Each override only calls the platform superclass and adds no behavior.
	 */
	public static class DeviceAdminReceiver extends android.app.admin.DeviceAdminReceiver {

		@Override
		public void onDisabled(Context context, Intent intent) {
			super.onDisabled(context, intent);
		}

		@Override
		public void onEnabled(Context context, Intent intent) {
			super.onEnabled(context, intent);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			super.onReceive(context, intent);
		}
		
	}

}
