/*
 * Wraps DevicePolicyManager for this app's device admin receiver. It requests and removes admin
 * rights, checks device owner and lock task status, hides apps, and sets or clears password
 * quality and the device password. The constructor caches the policy and keyguard services and the
 * receiver's ComponentName, which every policy call uses. The password reset methods do nothing
 * from Android N onward or when settings are missing or disable auto-lock. They report a
 * SecurityException as a false result instead of throwing it.
 */
package com.lanraria.core;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import app.settings.Configuration2;

import com.google.inject.Inject;
import com.lanraria.android.full.R;
import com.lanraria.licensing.LicenseDocument;
import com.lanraria.util.Log;

public class DeviceAdmin {
    Context context;
    DevicePolicyManager policyManager;
    KeyguardManager keyguardManager;
    ComponentName adminComponent;

    @Inject
    public DeviceAdmin(Context context) {
        // Fails fast, because every service lookup below needs the context.
        if (null == context) {
            throw new IllegalArgumentException("context is null");
        }

        this.context = context;
        policyManager = (DevicePolicyManager) this.getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
        keyguardManager = (KeyguardManager) this.getContext().getSystemService(Context.KEYGUARD_SERVICE);
        // Names the receiver whose granted policies DevicePolicyManager checks.
        adminComponent = new ComponentName(this.getContext(), LanraRiaApplication.DeviceAdminReceiver.class);
    }

    /**
     * Asks the system to activate the admin receiver, showing the device_admin_description string
     * as the reason.
     */
    private Intent createAddAdminIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
        intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
        intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION,
                this.getContext().getString(R.string.device_admin_description));

        return intent;
    }

    private Intent createSetPasswordIntent() {
        Intent intent = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);

        return intent;
    }

    private Context getContext() {
        return this.context;
    }

    public boolean isAdminActive() {
        // Being active is not enough; the admin must also hold the reset-password policy that
        // clearPassword and resetPasswordFromLicense use.
        return policyManager.isAdminActive(adminComponent) && policyManager.hasGrantedPolicy(adminComponent, DeviceAdminInfo.USES_POLICY_RESET_PASSWORD);
    }

    @SuppressLint("NewApi")
    public boolean isDeviceOwner() {
        // isDeviceOwnerApp does not exist before JELLY_BEAN_MR2, so false is returned there.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2)
            return false;

        return policyManager.isDeviceOwnerApp(context.getPackageName());
    }

    @SuppressLint("NewApi")
    public boolean isLockTaskPermitted(String packageName) {
        return policyManager.isLockTaskPermitted(packageName);
    }

    public void lockScreen() {
        policyManager.lockNow();
    }

    public boolean clearPassword(Configuration2 settings) {
        // From N onward this returns false without calling resetPassword.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return false;

        try {
            // A failing settings read is ignored and the reset goes ahead; only null settings or
            // DisableAutoLock set to true stop it.
            if (settings == null || settings.getBoolean("Security/DisableAutoLock/text()"))
                return false;
        } catch (Exception ignored) {
        }

        int flags = 0;
        // From M onward, the reset also stops the device from asking for credentials at boot.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT;

        try {
            // Passes an empty password, so true means the device password was removed. A
            // SecurityException, for example when the policy is missing, gives false.
            if (policyManager.resetPassword("", flags))
                return true;
        } catch (SecurityException ignored) {
        }
        return false;
    }

    public void requestAdmin(Activity caller, int requestCode) {
        caller.startActivityForResult(createAddAdminIntent(), requestCode);
    }

    public void requestPasswordChange(Activity caller, int requestCode) {
        caller.startActivityForResult(createSetPasswordIntent(), requestCode);
    }

    public void removeAdmin() {
        policyManager.removeActiveAdmin(adminComponent);
    }

    @SuppressLint("NewApi")
    public void setAccountManagementDisabled(String accountType, boolean disabled) {
        policyManager.setAccountManagementDisabled(adminComponent, accountType, disabled);
    }

    public void setAppHidden(String pkg, boolean hidden) {
        policyManager.setApplicationHidden(adminComponent, pkg, hidden);
    }

    @SuppressLint("NewApi")
    public void setLockTaskPackages(String[] pkgNames) {
        policyManager.setLockTaskPackages(adminComponent, pkgNames);
    }

    /**
     * Reset the password quality of all device admins, including LanraRia itself, to unspecified
     *
     * @return true if the active password did not satisfy the stricter quality checked before
     */
    public boolean clearPasswordQuality() {
        // check the active password against the stricter quality first
        boolean goodPassword = enforcePasswordQuality();

        // Other admins' quality is reset too. Calls for components this app does not own can throw
        // SecurityException, which is ignored so the loop continues.
        for (ComponentName cmp : policyManager.getActiveAdmins()) {
            if (cmp == adminComponent)
                continue;

            try {
                policyManager.setPasswordQuality(cmp, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
            } catch (SecurityException ignored) {
            }
        }

        // Now clear our own password policy
        policyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);

        // Negated, so this is true when enforcePasswordQuality found the active password
        // insufficient or could not check it.
        return !goodPassword;
    }

    public boolean resetPasswordFromLicense(LicenseStore licenseProvider, Configuration2 settings) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            return false;

        // Uses the same version and settings guards as clearPassword.
        try {
            if (settings == null || settings.getBoolean("Security/DisableAutoLock/text()"))
                return false;
        } catch (Exception ignored) {
        }

        // reset password from license
        LicenseDocument license = licenseProvider.getLicense();
        int flags = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            flags = DevicePolicyManager.RESET_PASSWORD_DO_NOT_ASK_CREDENTIALS_ON_BOOT;

        // With a valid license, the new password is the first 11 characters of the license key;
        // otherwise a fixed fallback password is set. A SecurityException gives false.
        try {
            if (null != license && license.isValid()) {
                String pwd = license.getKey().substring(0, 11);
                return policyManager.resetPassword(pwd, flags);
            } else {
                return this.policyManager.resetPassword("1234", flags);
            }
        } catch (SecurityException e) {
            return false;
        }
    }

    /**
     * Raises the required quality of every active admin, this app's included, to
     * PASSWORD_QUALITY_SOMETHING. It then reports whether the current password meets the new
     * requirement. Failures on other admins are ignored; a failed sufficiency check is logged and
     * gives false.
     */
    public boolean enforcePasswordQuality() {
        // Require a password for all other admins and for our own
        for (ComponentName admin : policyManager.getActiveAdmins()) {
            if (admin == adminComponent)
                continue;

            try {
                policyManager.setPasswordQuality(admin, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
            } catch (SecurityException ignored) {
            }
        }

        policyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);

        try {
            return policyManager.isActivePasswordSufficient();
        } catch (SecurityException e) {
            Log.getInstance().errorWithThrowable(
                    Log.AppNames.lanraRiaAndroid,
                    0,
                    e.getMessage(),
                    e);
        }

        return false;
    }
}
