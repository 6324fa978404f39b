/*
 * RoboActivity that hosts apps started through intents and forwards input and lifecycle changes.
 * Touches and the back key become events on the injected bus. Lifecycle calls are passed to
 * AppManager, and every instance started in onNewIntent is kept so that onDestroy can stop it.
 */
package com.lanraria.core;

import android.content.Intent;
import android.os.Bundle;
import android.view.MotionEvent;

import app.settings.ConfigManager;

import com.lanraria.android.full.R;

import com.google.inject.Inject;
import com.lanraria.apps.AppConfig;
import com.lanraria.apps.AppInfo;
import com.lanraria.apps.AppInstance;
import com.lanraria.apps.AppManager;
import com.lanraria.apps.AppRepository;
import com.lanraria.events.BackEvent;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.UserTouchEvent;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

public class LanraRiaAppsActivity extends RoboActivity {
	
	@Inject AppManager appManager;
	
	@Inject EventBusDispatcher eventBus;
	
	@Inject AppRepository appManifests;
	
	/**
	 * Holds only instances started by this activity; it is emptied in onDestroy.
	 */
	List<AppInstance> launchedApps;
	
	@Inject ActivityProvider activityProvider;
	
	@Inject ConfigManager configurations;
	
    @Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
    	eventBus.post(new UserTouchEvent(this));
    	 // The touch event is posted first, and normal dispatch still runs afterward.
    	 return super.dispatchTouchEvent(ev);
    	 }
	
	@Override
	public void onBackPressed() {
		// super is not called, so the default back action does not run; what happens is left to
		// the BackEvent subscribers.
		eventBus.post(new BackEvent(this));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		launchedApps = new ArrayList<AppInstance>();
		// AppManager runs the apps in the current activity's app_root.
		setContentView(R.layout.app_activity);
		
		// Runs after setContentView, so the activity handed to the provider already has its
		// layout.
		activityProvider.setActivity(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		for (AppInstance instance: launchedApps)
		{
			// Stops each app this activity launched before the list is cleared.
			appManager.stopApp(instance);
		}
		launchedApps.clear();
		eventBus.unregister(this);
	}
	
	@Override
	protected void onNewIntent(Intent intent)
	{
		// Missing extras come through as null and are passed unchanged to the repository and
		// AppConfig.
		String appId = intent.getStringExtra("guid");
		String resourcePath = intent.getStringExtra("configuration");

		AppInfo appInfo = appManifests.getAppInfo(appId);
		AppConfig appConfig = new AppConfig(resourcePath, "app", appInfo, false, null);
	
		// The returned instance is recorded so that onDestroy can stop it.
		launchedApps.add(appManager.startApp(appInfo, appConfig, null, false));
		
		super.onNewIntent(intent);
	}
	
	@Override
	protected void onPause() {
		appManager.pauseApps();
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		appManager.resumeApps();
		super.onResume();
	}
	
	@Override
	protected void onStart() {
		appManager.onActivitiesStarted();	
		super.onStart();
	}
	
	@Override
	protected void onStop() {
		appManager.onActivitiesStopped();
		super.onStop();
	}
}
