/*
 * A lazily created shared instance owns one broadcast receiver. register stores a single callback
 * and subscribes the receiver to three license status actions. unregister clears the callback and
 * removes the receiver, so register and unregister calls must pair up. activateLicense2 only
 * starts activation; results arrive as those broadcasts, and errorMessage turns error codes into
 * constant names.
 */
package com.lanraria.quickstart;

import android.content.Context;
import android.content.IntentFilter;

import com.samsung.android.knox.license.KnoxEnterpriseLicenseManager;

/**
 * A {@link KnoxLicenseManager} activates Knox licenses and forwards
 * license status broadcasts to a callback.
 */
public class KnoxLicenseManager {
    /**
     * A single slot: a later register replaces the earlier callback, and it is null after
     * unregister.
     */
    private KnoxLicenseCallback callback;

    private static KnoxLicenseManager instance;

    /**
     * Created on the first call and reused by every later call.
     */
    public static KnoxLicenseManager getInstance() {
        if (instance == null) {
            instance = new KnoxLicenseManager();
        }
        return instance;
    }

    /**
     * The result is not returned here; it reaches the callback only while register is in effect.
     */
    public void activateLicense2(Context context, String licenseKey) {
        KnoxEnterpriseLicenseManager.getInstance(context).activateLicense(licenseKey);
    }

    /**
     * Every handler checks the callback, so broadcasts arriving before register or after
     * unregister are dropped.
     */
    private final KnoxLicenseReceiver receiver = new KnoxLicenseReceiver() {
        @Override
        public void onLicenseActivated(Context context) {
            if (callback != null) {
                callback.onActivated();
            }
        }

        @Override
        public void onKnoxLicenseActivated(Context context) {
            if (callback != null) {
                callback.onDeactivated();
            }
        }

        @Override
        public void onLicenseError(Context context, int errorCode) {
            if (callback != null) {
                callback.onError(errorCode, errorMessage(errorCode));
            }
        }

    };

    public void register(Context context, KnoxLicenseCallback callback) {
        this.callback = callback;

        IntentFilter filter = new IntentFilter();
        filter.addAction("com.samsung.android.knox.intent.action.LICENSE_STATUS");
        filter.addAction("edm.intent.action.license.status");
        filter.addAction("edm.intent.action.knox_license.status");
        context.registerReceiver(receiver, filter);
    }

    /**
     * Clears the callback so nothing more is forwarded. Android throws IllegalArgumentException if
     * the receiver was not registered with this context.
     */
    public void unregister(Context context) {
        this.callback = null;

        context.unregisterReceiver(receiver);
    }

    /**
     * Maps known Knox error codes to constant names; for example, 501 gives
     * "ERROR_NETWORK_DISCONNECTED". Any unlisted code, such as 202, gives "ERROR_UNKNOWN".
     */
    private String errorMessage(int errorCode) {
        String errorMessage = "";
        switch (errorCode) {
            case 203:
                errorMessage = "ERROR_LICENSE_TERMINATED";
                break;
            case 204:
                errorMessage = "ERROR_INVALID_PACKAGE_NAME";
                break;
            case 205:
                errorMessage = "ERROR_NOT_CURRENT_DATE";
                break;
            case 206:
                errorMessage = "ERROR_SIGNATURE_MISMATCH";
                break;
            case 207:
                errorMessage = "ERROR_VERSION_CODE_MISMATCH";
                break;
            case 201:
                errorMessage = "ERROR_INVALID_LICENSE";
                break;
            case 401:
                errorMessage = "ERROR_INTERNAL_SERVER";
                break;
            case 301:
                errorMessage = "ERROR_INTERNAL";
                break;
            case 101:
                errorMessage = "ERROR_NULL_PARAMS";
                break;
            case 501:
                errorMessage = "ERROR_NETWORK_DISCONNECTED";
                break;

            case 502:
                errorMessage = "ERROR_NETWORK_GENERAL";
                break;
            case 601:
                errorMessage = "ERROR_USER_DISAGREES_LICENSE_AGREEMENT";
                break;
            default:
                errorMessage = "ERROR_UNKNOWN";
                break;
        }
        return errorMessage;
    }
}
