package com.lanraria.core;

import com.lanraria.events.DeinstallEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.Subscribe;

/**
 * Activity without a UI of its own. Its event handlers are subscribed here
 * and delegate to LanraRiaActivity.
 *
 */
public class LanraRiaHomelessActivity extends LanraRiaActivity {
	@Override
	@Subscribe
	public void handleDeinstallEvent(DeinstallEvent deinstallEvent) {
		super.handleDeinstallEvent(deinstallEvent);
	}

	@Override
	@Subscribe
	public void handleQuitEvent(QuitEvent quitEvent) {
		super.handleQuitEvent(quitEvent);
	}

	@Override
	@Subscribe
	public void handleRestartEvent(RestartEvent restartEvent) {
		super.handleRestartEvent(restartEvent);
	}

	/**
	 * The parameter type must stay LanraRiaPowerManager.ScreenConfigurationChangedEvent to
	 * override the superclass handler.
	 */
	@Override
	@Subscribe
	public void handleScreenConfigurationChangedEvent(
			LanraRiaPowerManager.ScreenConfigurationChangedEvent event) {
		super.handleScreenConfigurationChangedEvent(event);
	}

	@Override
	@Subscribe
	public void handleLanraRiaCommandEvent(LanraRiaCommandEvent event) {
		super.handleLanraRiaCommandEvent(event);
	}

}
