/*
 * Settings fragment for logging that loads its screen from XML and inherits the live summary
 * updates.
 */
package com.lanraria.android.preferences;

import android.os.Bundle;

import com.lanraria.android.XmlRes;

public class LoggingPreferenceFragment extends LanraRiaPreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlRes.preference_screen_logging);
	}
}
