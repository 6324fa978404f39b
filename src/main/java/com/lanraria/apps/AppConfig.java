/*
 * Merges the launch options for one run of an app with the defaults from its manifest. The app is
 * non-immersive if either the caller or the manifest asks for it, and a null or empty engine falls
 * back to the manifest's engine.
 */
package com.lanraria.apps;

import org.apache.commons.lang3.StringUtils;

public class AppConfig {
	private String config;
	private String engine;
	private String mode;
	private boolean nonImmersive;
	
	public AppConfig(String config, String mode, AppInfo appInfo, boolean nonImmersive, String engine) {
		this.config = config ;
		this.mode = mode;
		this.nonImmersive = nonImmersive || appInfo.isNonImmersive();
		this.engine = StringUtils.defaultIfEmpty(engine, appInfo.engine);
	}
	
	public String getEngine() {
		return engine;
	}

	public String getConfig() { 
		return this.config;
	}
	
	public String getMode() { 
		return this.mode;
	}
	
	public boolean isNonImmersive() {
		return this.nonImmersive;
	}
}
