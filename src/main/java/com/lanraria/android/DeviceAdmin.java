/*
 * Wraps DevicePolicyManager for one admin component, LanraRiaApplication.DeviceAdminReceiver,
 * which is built once in the constructor and passed to every policy call. Activation and password
 * changes go through system screens started with startActivityForResult. Their outcome comes back
 * to the caller's onActivityResult under the request code it passed. Password checks first set a
 * quality on the policy, and clearPasswordRequirement runs that check before resetting the
 * quality.
 */
package com.lanraria.android;

import android.app.Activity;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.lanraria.android.util.Log;
import com.lanraria.android.util.LogTags;

/**
 * 
 * Wrapper around the device policy manager.
 *
 */
public class DeviceAdmin {
	ComponentName adminComponent;
	Context context;
	DevicePolicyManager policyManager;

	/**
	 * 
	 * Creates an instance of the LanraRia device admin wrapper.
	 * 
	 * @param context The context in which this wrapper is used.
	 */
	public DeviceAdmin(Context context) {
		// Rejects null early, since both the policy manager and the component name are derived
		// from the context.
		if (context == null)
			throw new IllegalArgumentException("context is null");
		this.context = context;
		policyManager = (DevicePolicyManager)getContext().getSystemService(Context.DEVICE_POLICY_SERVICE);
		adminComponent = new ComponentName(getContext(), LanraRiaApplication.DeviceAdminReceiver.class);
	}

	private Intent createAddAdminIntent() {
		Intent intent = new Intent(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN);
		intent.putExtra(DevicePolicyManager.EXTRA_DEVICE_ADMIN, adminComponent);
		// The system consent screen shows this explanation next to the activation request.
		intent.putExtra(DevicePolicyManager.EXTRA_ADD_EXPLANATION, getContext().getString(ResourceIds.device_admin_description));
		return intent;
	}

	private Intent createSetPasswordIntent() {
		return new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
	}

	private Context getContext() {
		return context;
	}


	/**
	 * 
	 * Queries if LanraRia has been enabled as device admin.
	 * 
	 * @return @c true if LanraRia is current device admin, @c false otherwise.
	 */
	public boolean isAdminActive() {
		return policyManager.isAdminActive(adminComponent);
	}
	

	/**
	 * 
	 * Returns if the current user password matches the required password quality.
	 * 
	 * @return false if user password does not meet the required quality.
	 */
	public boolean isPasswordSufficient() {
		boolean sufficient = false;
		// The required quality is raised to PASSWORD_QUALITY_SOMETHING before the check, because
		// isActivePasswordSufficient measures the current password against whatever quality the
		// policy holds. This setting stays in force after the method returns.
		policyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_SOMETHING);
		try {
			sufficient = policyManager.isActivePasswordSufficient();
		} catch (SecurityException ex) {
			// A SecurityException from the check is logged and the method reports insufficient,
			// keeping the initial false.
			Log.e(LogTags.DEFAULT, 0, ex.getMessage(), ex);
		}
		
		return sufficient;
	}


	/**
	 * 
	 * Clears the password requirement form the device policy.
	 * 
	 * @return @c true if the current password did not meet the requirement, @c false otherwise.
	 */
	public boolean clearPasswordRequirement() {
		// The check leaves PASSWORD_QUALITY_SOMETHING set, and the next line lowers it to
		// PASSWORD_QUALITY_UNSPECIFIED. The result is true when the password had not met the
		// raised requirement.
		boolean previousQuality = isPasswordSufficient();
		policyManager.setPasswordQuality(adminComponent, DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED);
		return !previousQuality;
	}


	/**
	 * 
	 * Locks the current screen.
	 */
	public void lockScreen() {
		policyManager.lockNow();
	}
	
	
	/**
	 * 
	 * Requests activation of the device administrator.
	 * 
	 * @param activity The activity which should be notified of the result.
	 * @param requestCode The request code which will refer back to the interacting activity.
	 */
	public void requestAdminActivation(Activity activity, int requestCode) {
		activity.startActivityForResult(createAddAdminIntent(), requestCode);
	}


	/**
	 * 
	 * Request the user to set a password.
	 * 
	 * @param activity The activity which should be notified of the result.
	 * @param requestCode The request code which will refer back to the interacting activity.
	 */
	public void requestPasswordChange(Activity activity, int requestCode) {
		activity.startActivityForResult(createSetPasswordIntent(), requestCode);
	}


	/**
	 * 
	 * Removes the administrator privilege from LanraRia.
	 */
	public void removeAdmin() {
		policyManager.removeActiveAdmin(adminComponent);
	}
}
