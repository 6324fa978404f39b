/*
 * Loads settings with auto-configuration applied and reports them through the callback.
 */
package com.lanraria.core;

import app.settings.ConfigManager;

public interface AutoConfigLoader {
	void load(ConfigManager.LoadCallback callback);
}
