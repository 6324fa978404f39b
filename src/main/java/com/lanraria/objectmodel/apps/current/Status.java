/*
 * Forwards app status reports to an AppMonitor. A report is made either for any app named by the
 * caller or, through set, for the injected app's own name.
 */
package com.lanraria.objectmodel.apps.current;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.apps.AppMonitor;
import com.lanraria.lang.Disposable;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

@RPCInterface("apps.current.status")
public class Status implements Disposable {

	private AppMonitor appStatusManager;
	private final AppInstance currentApp;

	@Inject
	public Status(AppInstance current, AppMonitor appStatusManager) {
		this.currentApp = current;
		this.appStatusManager = appStatusManager;
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		// Disposes the AppMonitor itself, not just a registration.
		appStatusManager.dispose();
	}

	public void idle(String appName) {
		appStatusManager.idle(appName);
	}

	public void idleResumed(String appName) {
		appStatusManager.idleResumed(appName);
	}

	public void set(String status) {
		// Example: set("idle") reads the injected app's name and calls idle with that name.
		String appName = currentApp.getInfo().getName();
		if (status.equals("started")) {
			this.started(appName);
		} else if (status.equals("stopped")) {
			this.stopped(appName);
		} else if (status.equals("idle")) {
			this.idle(appName);
		} else if (status.equals("idleResumed")) {
			this.idleResumed(appName);
		} else {
			// Any other value, including a different case such as "Idle", throws. A null status
			// throws NullPointerException at the first equals call.
			throw new IllegalArgumentException("status values unknown: "
					+ status);
		}
	}

	public void started(String appName) {
		appStatusManager.started(appName);
	}

	public void stopped(String appName) {
		appStatusManager.stopped(appName);
	}
}
