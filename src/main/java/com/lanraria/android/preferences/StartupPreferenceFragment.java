/*
 * Shows the startup preference screen and wires listeners to its "hide_quit_button" and
 * "enable_protection_mode" checkboxes. The screen is inflated in onCreate and the listeners are
 * attached in onResume, after the screen exists. onActivityResult sets the hide-quit checkbox from
 * the result of request code 0.
 */
package com.lanraria.android.preferences;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.lanraria.android.XmlRes;

public class StartupPreferenceFragment extends PreferenceFragment {

    CheckBoxPreference hideQuitButtonPref;
    CheckBoxPreference protectionModePref;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlRes.preference_screen_startup);
    }

    @Override
    public void onResume() {
        super.onResume();

        // Looked up again on every resume, and new listener objects replace the ones from the
        // previous resume.
        hideQuitButtonPref = (CheckBoxPreference) findPreference("hide_quit_button");
        protectionModePref = (CheckBoxPreference) findPreference("enable_protection_mode");

        // The protection-mode box reacts to value changes, while the hide-quit box reacts to
        // clicks.
        protectionModePref.setOnPreferenceChangeListener(new ProtectionModeChangeListener(this));
        hideQuitButtonPref.setOnPreferenceClickListener(new QuitButtonClickListener(this));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // For request 0, RESULT_OK checks the box and any other result code unchecks it; other
            // request codes are ignored.
            case 0:
                CheckBoxPreference pref = (CheckBoxPreference)findPreference("hide_quit_button");
                pref.setChecked(resultCode == Activity.RESULT_OK);
                break;
        }
    }
}
