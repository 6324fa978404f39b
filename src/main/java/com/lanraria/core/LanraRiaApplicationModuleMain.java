package com.lanraria.core;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Singleton;
import com.lanraria.activitytracker.ActivitySources;
import com.lanraria.activitytracker.ActivityTracker2;
import com.lanraria.activitytracker.ActivityTrackerImpl;
import com.lanraria.siteremote.AutoRegistration;

/**
 * Installed only in the main process. None of these types can be injected in other processes.
 */
public class LanraRiaApplicationModuleMain implements Module {

	@Override
	public void configure(Binder binder) {
		// LanraRiaApplication fetches this in onCreate and disposes it in onTerminate.
		binder.bind(ScreenPowerController.class).to(LanraRiaPowerManager.class).in(Singleton.class);
		binder.bind(ActivityTracker2.class).to(ActivityTrackerImpl.class).in(Singleton.class);
		binder.bind(ActivitySources.class).in(Singleton.class);
		binder.bind(PrivateDataCleaner.class).to(BrowserDataCleaner.class).in(Singleton.class);
		binder.bind(AutoRegistration.class).in(Singleton.class);
		binder.bind(AutoConfigLoader.class).to(AutoConfigFileLoader.class).in(Singleton.class);
		binder.bind(Marker.class).to(SiteRemoteWatchdog.class).in(Singleton.class);
		binder.bind(CrosswalkHelper.class).in(Singleton.class);
	}

}
