// Stand-in for Samsung Knox's kiosk mode (see com.samsung.android.knox.EnterpriseDeviceManager):
// it keeps whether kiosk mode is on and each allowed flag by name.
package com.samsung.android.knox.kiosk;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class KioskMode {
	private String kioskPackage;
	private final Map<String, Boolean> allowed = new HashMap<>();

	private boolean set(String name, boolean allow) {
		allowed.put(name, allow);
		return true;
	}

	public void enableKioskMode(String packageName) { kioskPackage = packageName; }
	public void disableKioskMode() { kioskPackage = null; }
	public boolean isKioskModeEnabled() { return kioskPackage != null; }
	public List<Integer> allowHardwareKeys(List<Integer> keys, boolean allow) {
		for (Integer key : keys)
			set("key" + key, allow);
		return keys;
	}
	public boolean allowTaskManager(boolean allow) { return set("taskManager", allow); }
	public boolean hideSystemBar(boolean hide) { return set("systemBar", !hide); }
	public boolean wipeRecentTasks() { return true; }
	public boolean allowMultiWindowMode(boolean allow) { return set("multiWindowMode", allow); }
	public boolean hideNavigationBar(boolean hide) { return set("navigationBar", !hide); }
	public boolean hideStatusBar(boolean hide) { return set("statusBar", !hide); }
	public boolean clearAllNotifications() { return true; }
	public boolean allowAirCommandMode(boolean allow) { return set("airCommandMode", allow); }
	public boolean allowAirViewMode(boolean allow) { return set("airViewMode", allow); }
	public boolean allowEdgeScreen(int functions, boolean allow) { return set("edgeScreen" + functions, allow); }
}
