/*
 * Asks once whether the user accepts a lock mode and remembers a yes in default shared
 * preferences. isLockNeeded returns true until that yes is stored, whatever configuration it is
 * given. The dialog is built only after ConfigManager loads settings in onStart, so lockDialog
 * stays null until then and the pause, resume and stop handlers check for null. Yes finishes with
 * RESULT_OK; no finishes with RESULT_CANCELED and leaves the question to be asked again.
 */
package com.lanraria.quickstart;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;

import app.settings.Configuration2;
import app.settings.ConfigManager;

import com.google.inject.Inject;
import com.lanraria.android.full.R;

import roboguice.activity.RoboActivity;

public class CheckLockActivity extends RoboActivity {
	Dialog lockDialog;

	private static String PREF_LOCK_ACCEPTED = "lockDialogAccepted";

	@Inject
	private ConfigManager configurations;

	public static boolean isLockNeeded(Context context, Configuration2 cfg) {		
		SharedPreferences preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		if (preferences.getBoolean(PREF_LOCK_ACCEPTED, false))
			return false;

		return true;
	}

	private void showLockDialog(final Configuration2 cfg) {
		// Posting to the UI thread builds the dialog there, whichever thread the load callback
		// runs on.
		runOnUiThread(new Runnable() {

			@Override
			public void run() {
				int message = R.string.lock_dialog_message;

				// The alternate message is used on API 24 and later, when settings failed to load
				// (cfg null, which also keeps getBoolean from being called), or when
				// Security/DisableAutoLock is set.
				if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) || cfg == null || cfg.getBoolean("Security/DisableAutoLock/text()")) {
					message = R.string.lock_dialog_message_alt;
				}

				// Built not cancelable, so back or an outside touch cannot close it; only the two
				// buttons end the activity.
				lockDialog = new AlertDialog.Builder(CheckLockActivity.this,
						AlertDialog.THEME_HOLO_DARK)
						.setCancelable(false)
						.setTitle(R.string.lock_dialog_title)
						.setMessage(message)
						.setPositiveButton(android.R.string.yes,
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										SharedPreferences preferences = PreferenceManager
												.getDefaultSharedPreferences(CheckLockActivity.this);
										SharedPreferences.Editor editor = preferences.edit();
										editor.putBoolean(PREF_LOCK_ACCEPTED, true);
										editor.commit();
	
										setResult(RESULT_OK);
										finish();
									}
								})
						.setNegativeButton(android.R.string.no,
								new DialogInterface.OnClickListener() {
	
									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										setResult(RESULT_CANCELED);
										finish();
									}
								}).create();
				lockDialog.show();
			}
		});
	}

	@Override
	protected void onPause() {
		super.onPause();

		// null until the settings have loaded
		if (lockDialog != null)
			lockDialog.hide();
	}

	@Override
	protected void onResume() {
		super.onResume();

		if (lockDialog != null)
			lockDialog.show();
	}

	@Override
	protected void onStart() {
		super.onStart();

		configurations.loadSettings(new ConfigManager.LoadCallback() {

			@Override
			public void onLoaded(Configuration2 configuration) {
				showLockDialog(configuration);
			}

			@Override
			public void onError(Exception exception) {
				showLockDialog(null);
			}

		});
	}

	@Override
	protected void onStop() {
		super.onStop();

		if (lockDialog != null)
			lockDialog.dismiss();
		lockDialog = null;
	}
}
