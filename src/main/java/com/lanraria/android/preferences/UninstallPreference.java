/*
 * On click, removes the app's device-admin status through DeviceAdmin and then opens the system
 * uninstall screen for this package with ACTION_DELETE.
 */
package com.lanraria.android.preferences;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.lanraria.android.DeviceAdmin;

public class UninstallPreference extends Preference {

    public UninstallPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onClick() {
        DeviceAdmin admin = new DeviceAdmin(getContext());
        // Removed first because Android will not uninstall an app while it is an active device
        // administrator.
        admin.removeAdmin();

        Uri packageUri = Uri.parse("package:" + getContext().getPackageName());
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        getContext().startActivity(uninstallIntent);
        super.onClick();
    }
}
