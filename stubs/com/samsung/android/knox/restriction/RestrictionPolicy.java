// Stand-in for Samsung Knox's restriction policy (see com.samsung.android.knox.EnterpriseDeviceManager):
// it keeps each allowed flag by name.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

public class RestrictionPolicy {
	private final Map<String, Boolean> allowed = new HashMap<>();

	private boolean set(String name, boolean allow) {
		allowed.put(name, allow);
		return true;
	}

	public boolean allowSettingsChanges(boolean allow) { return set("settingsChanges", allow); }
	public boolean setScreenCapture(boolean allow) { return set("screenCapture", allow); }
	public boolean allowPowerOff(boolean allow) { return set("powerOff", allow); }
	public boolean allowStatusBarExpansion(boolean allow) { return set("statusBarExpansion", allow); }
	public boolean allowLockScreenView(int view, boolean allow) { return set("lockScreenView" + view, allow); }
	public boolean allowSBeam(boolean allow) { return set("sBeam", allow); }
	public boolean allowShareList(boolean allow) { return set("shareList", allow); }
	public boolean allowSVoice(boolean allow) { return set("sVoice", allow); }
	public boolean allowSmartClipMode(boolean allow) { return set("smartClipMode", allow); }
	public boolean allowScreenPinning(boolean allow) { return set("screenPinning", allow); }
}
