package com.lanraria.siteremote.jobs;

import com.google.inject.Singleton;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds the maintenance mode of the device. Jobs ({@link JobLoop}) and page scripts change it, the
 * home screen (the provider, which shows the maintenance screen) and the object model listen.
 */
@Singleton
public class MaintenanceManager {

	public interface MaintenanceModeChangedListener {
		void onChanged(boolean modeEnabled);
	}

	public interface MaintenanceModeChangedSubscription {
		void unsubscribe();
	}

	private final List<MaintenanceModeChangedListener> listeners = new CopyOnWriteArrayList<MaintenanceModeChangedListener>();
	private volatile boolean active;

	public boolean isMaintenanceActive() {
		return active;
	}

	public MaintenanceModeChangedSubscription subscribe(final MaintenanceModeChangedListener listener) {
		listeners.add(listener);
		return new MaintenanceModeChangedSubscription() {
			@Override
			public void unsubscribe() {
				listeners.remove(listener);
			}
		};
	}

	public void changeMode(boolean mode) {
		changeMode(mode, null);
	}

	/**
	 * Sets the mode and tells every listener, the given one included (it stays subscribed until the
	 * returned subscription ends).
	 */
	public MaintenanceModeChangedSubscription changeMode(boolean mode, MaintenanceModeChangedListener listener) {
		MaintenanceModeChangedSubscription subscription = listener != null ? subscribe(listener) : null;
		active = mode;
		for (MaintenanceModeChangedListener each : listeners) {
			each.onChanged(mode);
		}
		return subscription;
	}

	/**
	 * The screen that shows maintenance mode comes up: it hears the current mode at once.
	 */
	public void registerProvider() {
		if (active) {
			changeMode(true);
		}
	}

	/**
	 * The screen goes; the mode stays for the next one.
	 */
	public void unregisterProvider() {
	}
}
