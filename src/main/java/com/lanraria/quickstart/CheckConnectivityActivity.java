/*
 * Decides whether a network setup prompt is needed and, once started, asks the user to open the
 * Wi-Fi settings. It finishes with RESULT_OK if they go there and RESULT_CANCELED if they decline.
 * isWifiCheckNeeded is static so callers can test it before launching; once a network has been
 * seen, it records that in default shared preferences and never asks again. The dialog is rebuilt
 * in every onStart, hidden and reshown across pause and resume, and dismissed in onStop.
 */
package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.provider.Settings;

import app.settings.Configuration2;

import com.lanraria.android.full.R;

import roboguice.activity.RoboActivity;

public class CheckConnectivityActivity extends RoboActivity {
	Dialog wifiDialog;

	private static String PREF_WIFI_CHECK_REQUIRED = "wifiCheckRequired";

	public static boolean isWifiCheckNeeded(Context context,
			Configuration2 configuration) {
		try 
		{
			// A missing or unreadable setting throws, and that counts as not configured, so no
			// check is needed.
			if (!configuration.getBoolean("System/SetupWifi/text()"))
				return false;
		}
		catch (Exception e)
		{
			return false;
		}
		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (!preferences.getBoolean(PREF_WIFI_CHECK_REQUIRED, true))
			return false;

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		// Any active network that is connected or connecting counts here, whatever its type.
		boolean isWifiConnected = networkInfo != null
				&& networkInfo.isConnectedOrConnecting();

		if (isWifiConnected) {
			// Stored as false permanently, so later calls return before connectivity is queried.
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(PREF_WIFI_CHECK_REQUIRED, false);
			editor.commit();

			return false;
		}

		return true;
	}

	@Override
	protected void onPause() {
		super.onPause();

		wifiDialog.hide();
	}

	@Override
	protected void onResume() {
		super.onResume();

		wifiDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		wifiDialog = new AlertDialog.Builder(this, AlertDialog.THEME_HOLO_DARK)
				.setTitle(R.string.wifi_setup_title)
				.setMessage(R.string.wifi_setup_message)
				.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));

						setResult(RESULT_OK);
						finish();
					}
				})
				.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						setResult(RESULT_CANCELED);
						finish();
					}
				}).create();

		wifiDialog.show();
	}

	@Override
	protected void onStop() {
		super.onStop();

		wifiDialog.dismiss();
		wifiDialog = null;
	}
}
