/*
 * Base for settings fragments whose summaries show the current choice. It listens to
 * shared-preference changes from onCreate to onDestroy and rewrites the summary of the changed
 * preference when it is on this screen. Each preference's summary template is taken once from its
 * first summary and cached in summaryFormats.
 */
package com.lanraria.android.preferences;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.lanraria.android.ui.FixedMultiSelectListPreference;

import java.util.HashMap;

public class LanraRiaPreferenceFragment extends PreferenceFragment implements SharedPreferences.OnSharedPreferenceChangeListener {
	/**
	 * Cache of summary templates with "%s" where the selection goes, one per preference object for
	 * the life of the fragment.
	 */
	HashMap<Preference, String> summaryFormats = new HashMap<Preference, String>();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getPreferenceManager().getSharedPreferences().registerOnSharedPreferenceChangeListener(this);
	}

	@Override
	public void onDestroy() {
		getPreferenceManager().getSharedPreferences().unregisterOnSharedPreferenceChangeListener(this);
		super.onDestroy();
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Keys for settings that are not on this screen find nothing and are ignored.
		Preference pref = findPreference(key);
		if (pref != null) {
			updateSummary(pref);
		}
	}

	/**
	 * On the first call, the current entry text in the summary is replaced by "%s" to form a
	 * template. For example, "Mode: Fast" with entry "Fast" becomes "Mode: %s"; after choosing
	 * "Slow", the summary becomes "Mode: Slow". So the first summary must contain the current
	 * entry. Other preference types are left unchanged.
	 */
	protected void updateSummary(Preference preference) {
		if (preference instanceof ListPreference) {
			ListPreference listPref = (ListPreference) preference;

			if (!summaryFormats.containsKey(preference)) {
				summaryFormats.put(preference, listPref.getSummary().toString().replace(listPref.getEntry(), "%s"));
			}

			listPref.setSummary(String.format(summaryFormats.get(preference), listPref.getEntry()));
		} else if (preference instanceof FixedMultiSelectListPreference) {
			FixedMultiSelectListPreference multiSelectListPref = (FixedMultiSelectListPreference) preference;

			if (!summaryFormats.containsKey(preference)) {
				summaryFormats.put(preference, multiSelectListPref.getSummary().toString().replace(multiSelectListPref.getSelectedEntries(), "%s"));
			}

			multiSelectListPref.setSummary(String.format(summaryFormats.get(preference), multiSelectListPref.getSelectedEntries()));
		}
	}
}
