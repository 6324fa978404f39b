/*
 * Turns license status broadcasts into three callbacks for subclasses. onReceive matches the
 * action case-insensitively against three status actions, and each handler reads its own
 * error-code extra. A code of 0 means activation; anything else is an error, including -1 when the
 * extra is absent. The first two actions report onKnoxLicenseActivated and the third reports
 * onLicenseActivated, while a null intent or an unrecognized action reports error 102.
 */
package com.lanraria.quickstart;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class KnoxLicenseReceiver extends BroadcastReceiver {
    
    private static final String TAG = KnoxLicenseReceiver.class.getSimpleName();

	public KnoxLicenseReceiver() {
	}

	@Override
    public void onReceive(Context context, Intent intent) {
        
        if (intent == null) {
        	onLicenseError(context, 102);
            return;
        }
        logIntent(intent);
        final String action = intent.getAction();
        // equalsIgnoreCase returns false for a null action, so an intent without one falls through
        // to the error at the end.
        if ("com.samsung.android.knox.intent.action.LICENSE_STATUS".equalsIgnoreCase(action)) {
            handleSamsungLicenseStatus(context, intent);
            return;
        }

        if ("edm.intent.action.knox_license.status".equalsIgnoreCase(action)) {
            handleEdmKnoxLicenseStatus(context, intent);
            return;
        }

        if ("edm.intent.action.license.status".equalsIgnoreCase(action)) {
            handleEdmLicenseStatus(context, intent);
            return;
        }
        
        onLicenseError(context, 102);
    }

    private void handleSamsungLicenseStatus(Context context, Intent intent) {
        final int errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", -1);
        if (errorCode == 0) {
        	onKnoxLicenseActivated(context);
        	return;
        }
        
        onLicenseError(context, errorCode);
    }

    private void handleEdmKnoxLicenseStatus(Context context, Intent intent) {
        final int errorCode = intent.getIntExtra("edm.intent.extra.knox_license.errorcode", -1);
        if (errorCode == 0) {
        	onKnoxLicenseActivated(context);
        	return;
        }
        
        onLicenseError(context, errorCode);
    }

    private void handleEdmLicenseStatus(Context context, Intent intent) {
        final int errorCode = intent.getIntExtra("edm.intent.extra.license.errorcode", -1);
        if (errorCode == 0) {
        	onLicenseActivated(context);
        	return;
        }
        
        onLicenseError(context, errorCode);
    }

    private void logIntent(Intent intent) {
    }
    
    /**
     * Subclasses implement these. Each received broadcast triggers exactly one of them, and the
     * error code is passed through unchanged.
     */
    public abstract void onKnoxLicenseActivated(Context context);
    public abstract void onLicenseActivated(Context context);
    public abstract void onLicenseError(Context context, int errorCode);

}
