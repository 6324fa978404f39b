/*
 * Keeps airplane mode switched off on devices up to API 16 and does nothing on later releases. The
 * constructor saves the airplane_mode_radios setting, empties it and listens for airplane mode
 * changes. Each change, and each scheduler run, writes airplane_mode_on back to 0. destroy
 * restores the saved radio list.
 */
package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.provider.Settings;

import com.lanraria.util.Log;

public class ConnectivityComponent implements WatchDogComponent {
  Context context;

  BroadcastReceiver airplaneReceiver;
  ContentResolver resolver;
  String savedRadios = "cell,bluethooth,wifi";


  // only active up to API 16 (JELLY_BEAN)
  public ConnectivityComponent(Context context) {

    // Returning here leaves context, resolver and the receiver null, which is why destroy and run
    // repeat the same version check before using them.
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
      return;
    }

    this.context = context;

    IntentFilter intentFilter = new IntentFilter(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    airplaneReceiver = new BroadcastReceiver() {

      @Override
      public void onReceive(Context context, Intent intent) {
        setAirplaneMode(false);
      }
    };

    resolver = context.getContentResolver();
    savedRadios = Settings.System.getString(resolver, "airplane_mode_radios");
    // With an empty list, turning airplane mode on switches off none of the radios.
    Settings.System.putString(resolver, "airplane_mode_radios", "");
    context.registerReceiver(airplaneReceiver, intentFilter);
  }

  // only used up to API 16 (JELLY_BEAN)
  private void setAirplaneMode(boolean enabled) {
    // Stays -1 when the setting is missing, so the value is then written anyway.
    int current = -1;

    try {
      current = Settings.System.getInt(resolver, "airplane_mode_on");
    } catch (android.provider.Settings.SettingNotFoundException e) {
      Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 0, e.getMessage(), e);
    }

    int ina = enabled ? 1 : 0;
    // Returns early when the setting already holds the wanted value, so repeated scheduler runs
    // write nothing.
    if (ina == current) {
      return;
    }

    Log.getInstance().trace(Log.AppNames.lanraRiaAndroid, 0, "AIRPLANE_MODE_RADIOS: " + Settings.System.getString(resolver, "airplane_mode_radios"));

    Settings.System.putInt(resolver, "airplane_mode_on", enabled ? 1 : 0);
    Log.getInstance().info(Log.AppNames.lanraRiaAndroid, 0, String.format("Set setting %s to %s.", "airplane_mode_on", enabled ? 1 : 0));
  }

  @Override
  public void destroy() {
    // only active up to API 16 (JELLY_BEAN)
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
      return;
    }

    context.unregisterReceiver(airplaneReceiver);
    Settings.System.putString(context.getContentResolver(), "airplane_mode_radios", savedRadios);
  }

  @Override
  public void run() {
    // only active up to API 16 (JELLY_BEAN)
    if (android.os.Build.VERSION.SDK_INT > android.os.Build.VERSION_CODES.JELLY_BEAN) {
      return;
    }

    setAirplaneMode(false);
  }
}
