/*
 * Guice module added only in the main process, on top of the base bindings. Every binding here is
 * a singleton. The blackboard is built by a provider method that opens an SQLite helper on the
 * injected Application and passes it a fixed key string.
 */
package com.lanraria.core;

import android.app.Application;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanraria.activitytracker.ActivitySources;
import com.lanraria.activitytracker.ActivityTracker2;
import com.lanraria.activitytracker.ActivityTrackerImpl;
import com.lanraria.siteremote.AutoRegistration;
import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;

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

	/**
	 * The blackboard that the object model's SiteRemote modules read; LanraRiaApplication keeps it
	 * as blackboardManager.
	 */
	@Provides @Singleton BlackboardManagerInterface getBlackboardManager(Application application) {
		// Because the provider is a singleton, the helper and database manager are created once
		// per injector.
		return new SqLiteBlackboardManager(new BlackboardDbOpenHelper(application), "CtS.");
	}

}
