/*
 * Settings fragment for maintenance. It adds a reset-settings action with a confirm dialog and a
 * daily-reboot checkbox. Leaving the screen (onPause) asks the application's maintenance scheduler
 * to update, so schedule changes take effect. The listeners created here get the fragment and can
 * call back into its package-visible methods.
 */
package com.lanraria.android.preferences;

import android.app.AlertDialog;
import android.os.Bundle;
import android.preference.CheckBoxPreference;

import com.lanraria.android.FilterOptions;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.XmlRes;

public class MaintenancePreferenceFragment extends LanraRiaPreferenceFragment {
	/**
	 * Created on the first showResetDialog call and reused after that.
	 */
	AlertDialog confirmDialog;
	CheckBoxPreference dailyRebootPreference;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlRes.preference_screen_maintenance);
		findPreference("reset_settings").setOnPreferenceClickListener(new ResetClickListener(this));
	}

	@Override
	public void onPause() {
		LanraRiaApplication app = (LanraRiaApplication) getActivity().getApplication();
		app.getMaintenanceScheduler().update();
		super.onPause();
	}

	@Override
	public void onResume() {
		// Looked up again on each resume, and the change listener is reattached then.
		dailyRebootPreference = (CheckBoxPreference) findPreference(getString(ResourceIds.setting_daily_reboot));
		dailyRebootPreference.setOnPreferenceChangeListener(new DailyRebootChangeListener(this));
		super.onResume();
	}

	/**
	 * Each call adds one more SettingsObserver to the application's filter options; nothing here
	 * removes one.
	 */
	final void observeResetSettings() {
		FilterOptions options = ((LanraRiaApplication) getActivity().getApplication()).getFilterOptions();
		options.addObserver(new SettingsObserver(this, options));
	}

	final void showResetDialog() {
		// The dialog is built lazily and kept, so repeated resets show the same instance.
		if (confirmDialog == null) {
			confirmDialog = new AlertDialog.Builder(getActivity()).
					setTitle(ResourceIds.preferences_reset_settings_dialog_title).
					setMessage(ResourceIds.preferences_reset_settings_dialog_message).
					setCancelable(true).
					setPositiveButton(android.R.string.ok, new ConfirmClickListener(this)).
					setNegativeButton(android.R.string.cancel, new CancelClickListener2(this)).
					create();
		}
		confirmDialog.show();
	}

}
