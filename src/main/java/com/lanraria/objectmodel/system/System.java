package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.core.ShellExecutor;
import com.lanraria.rpc.RPCInterface;

/**
 * Restarts or shuts down the device through the root shell.
 */
@RPCInterface("system.system")
public class System {
	private final ShellExecutor shellExecutor;

	@Inject
	public System(ShellExecutor shellExecutor) {
		this.shellExecutor = shellExecutor;
	}

	public void reboot() {
		shellExecutor.execute(true, "reboot");
	}

	public void shutdown() {
		shellExecutor.execute(true, "reboot", "-p");
	}
}
