package com.lanraria.licensing;

import android.content.Context;
import android.content.SharedPreferences;

import app.settings.ConfigManager;

import com.lanraria.core.ContextProvider;
import com.lanraria.core.FileLicenseStore;
import com.lanraria.licensing.response.LicensePolicy;
import com.lanraria.licensing.response.Obfuscator;
import com.lanraria.licensing.response.PreferenceStore;

import java.util.UUID;

/**
 * Identifies this installation to the license server and builds the license check on it.
 */
public class DeviceIdentity {

  /**
   * A GUID made at the first call and kept in the app's preferences.
   */
  public static synchronized String getInstallationId(Context context) {
    SharedPreferences preferences = context.getSharedPreferences("com.lanraria.licensing.DeviceIdentity", Context.MODE_PRIVATE);
    String installationId = preferences.getString("installation_id", null);
    if (installationId == null) {
      installationId = UUID.randomUUID().toString();
      preferences.edit().putString("installation_id", installationId).commit();
    }
    return installationId;
  }

  public static Obfuscator getObfuscator(Context context) {
    return new Obfuscator(context.getPackageName(), getInstallationId(context));
  }

  public static LanraRiaLicense createLicense(Context context, ConfigManager configurations) {
    PreferenceStore deviceLimiter = new PreferenceStore(context.getSharedPreferences(
        "com.lanraria.licensing.LanraRiaDeviceLimiter", Context.MODE_PRIVATE), getObfuscator(context));
    return new LanraRiaLicense(context, new FileLicenseStore(new ContextProvider(context)), new LicensePolicy(deviceLimiter),
        getInstallationId(context));
  }
}
