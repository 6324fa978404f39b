/*
 * Creates AppInstance objects from the injected root injector and the shared UniqueId, so each
 * instance gets the next id and its own child injector.
 */
package com.lanraria.apps;

import com.google.inject.Inject;
import com.google.inject.Injector;
import com.lanraria.objectmodel.UniqueId;

public class AppInstanceFactory {
	final Injector injector;
	final UniqueId uniqueId;
	@Inject
	public AppInstanceFactory(Injector injector, UniqueId uniqueId) {
		this.injector = injector;
		this.uniqueId = uniqueId;
	}
	
	public AppInstance create(AppInfo appInfo, AppConfig config) {
		return new AppInstance(injector, uniqueId, appInfo, config);
	}
}
