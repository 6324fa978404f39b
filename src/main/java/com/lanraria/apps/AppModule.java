/*
 * Guice module for one app's child injector. It provides the owning AppInstance and its AppConfig,
 * and binds ViewManager as a singleton, so everything injected within that app shares one
 * ViewManager.
 */
package com.lanraria.apps;

import com.google.inject.Binder;
import com.google.inject.Module;
import com.google.inject.Provides;
import com.google.inject.Singleton;
import com.lanraria.ui.view.ViewManager;

public class AppModule implements Module {
	AppInstance app;
	
	public AppModule(AppInstance app) {
		this.app = app;
	}
	@Override
	public void configure(Binder binder) {
		binder.bind(ViewManager.class).in(Singleton.class);
	}

	@Provides
	public AppInstance getApp() {
		return this.app;
	}
	
	@Provides
	public AppConfig getAppConfig() {
		return this.app.getAppConfig();
	}

}
