// Stand-in for Samsung Knox's licence service (see com.samsung.android.knox.EnterpriseDeviceManager):
// like any licence server here it always refuses, answering with the licence-status broadcast and
// error 201 (invalid licence).
package com.samsung.android.knox.license;

import android.content.Context;
import android.content.Intent;

public class KnoxEnterpriseLicenseManager {
	private final Context context;

	private KnoxEnterpriseLicenseManager(Context context) {
		this.context = context;
	}

	public static KnoxEnterpriseLicenseManager getInstance(Context context) {
		return new KnoxEnterpriseLicenseManager(context);
	}

	public void activateLicense(String licenseKey) {
		Intent intent = new Intent("com.samsung.android.knox.intent.action.LICENSE_STATUS");
		intent.putExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 201);
		context.sendBroadcast(intent);
	}
}
