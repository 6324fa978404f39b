/*
 * Asks the user to exempt the app from battery optimizations and passes the outcome back to the
 * caller. needsIgnoreBatteryOptimization tells callers, on API 23 and later, whether the app is
 * not yet exempt and the system can resolve the request. On resume the activity launches that
 * request, or finishes with RESULT_OK if already exempt.
 */
package com.lanraria.quickstart;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

import roboguice.activity.RoboActivity;

public class IgnoreBatteryOptimizationsActivity extends RoboActivity {

	private final static int IGNORE_OPTIMIZATIONS_REQUEST = 41395;

	@TargetApi(Build.VERSION_CODES.M)
	private static Intent buildIgnoreOptimizationIntent(Context context) {
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
				Uri.fromParts("package", context.getPackageName(), null));
		// MATCH_DEFAULT_ONLY checks that some activity can take this implicit intent; without one
		// the method returns null.
		if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
			return intent;

		}
		
		return null;
	}

	public static boolean needsIgnoreBatteryOptimization(Context context) {
		PowerManager powerManager = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
		// Older releases lack this API, so the answer there is false.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return !powerManager.isIgnoringBatteryOptimizations(context.getPackageName()) && buildIgnoreOptimizationIntent(context) != null;
		}
		return false;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		
		// Forwards the settings screen's result code unchanged to the caller, then closes.
		if (requestCode == IGNORE_OPTIMIZATIONS_REQUEST) {
			setResult(resultCode);
			finish();
		}
	}

	@Override
	@TargetApi(Build.VERSION_CODES.M)
	protected void onResume() {
		super.onResume();
		// Back from the request, onActivityResult has already finished this activity.
		if (isFinishing())
			return;
		PowerManager powerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
		Intent ignoreOptimizationsIntent = buildIgnoreOptimizationIntent(this);

		if (!powerManager.isIgnoringBatteryOptimizations(getPackageName()))
			startActivityForResult(ignoreOptimizationsIntent, IGNORE_OPTIMIZATIONS_REQUEST);
		else {
			setResult(RESULT_OK);
			finish();
		}
	}
}
