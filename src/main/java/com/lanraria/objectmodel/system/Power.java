package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.core.ScreenPowerController;
import com.lanraria.rpc.RPCInterface;

/**
 * The screen power state for the page: acquire turns the screen off until refresh wakes it,
 * release re-applies the configured schedule.
 */
@RPCInterface("system.power")
public class Power {
	private final ScreenPowerController powerManager;

	@Inject
	public Power(ScreenPowerController powerManager) {
		this.powerManager = powerManager;
	}

	public boolean isEnabled() {
		return powerManager.isEnabled();
	}

	public void acquire() {
		powerManager.acquire();
	}

	public void release() {
		powerManager.release();
	}

	public void refresh() {
		powerManager.refresh();
	}
}
