// Stand-in for Samsung Knox (a device vendor's SDK that cannot be had here): this device has no
// Knox, so the API level is 0 and the policies only keep what they are told.
package com.samsung.android.knox;

import android.content.Context;

import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;

public class EnterpriseDeviceManager {
	private static EnterpriseDeviceManager instance;
	private final ApplicationPolicy applicationPolicy = new ApplicationPolicy();
	private final RestrictionPolicy restrictionPolicy = new RestrictionPolicy();
	private final KioskMode kioskMode = new KioskMode();

	public static int getAPILevel() {
		return 0;
	}

	public static synchronized EnterpriseDeviceManager getInstance(Context context) {
		if (instance == null)
			instance = new EnterpriseDeviceManager();
		return instance;
	}

	public ApplicationPolicy getApplicationPolicy() {
		return applicationPolicy;
	}

	public RestrictionPolicy getRestrictionPolicy() {
		return restrictionPolicy;
	}

	public KioskMode getKioskMode() {
		return kioskMode;
	}
}
