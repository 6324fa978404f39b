/*
 * Site-coach settings fragment that loads its screen and attaches a click listener to the enable
 * checkbox. It formats the category summary once at creation, and later changes are picked up by
 * the inherited listener.
 */
package com.lanraria.android.preferences;

import android.os.Bundle;
import android.preference.CheckBoxPreference;

import com.lanraria.android.XmlRes;
import com.lanraria.android.ui.FixedMultiSelectListPreference;

public class SiteCoachPreferenceFragment extends LanraRiaPreferenceFragment {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlRes.preference_screen_sitecoach);
		FixedMultiSelectListPreference categoryPreference = (FixedMultiSelectListPreference) findPreference("sitecoach_categories");
		CheckBoxPreference enableSiteCoach = (CheckBoxPreference) findPreference("sitecoach_enabled");
		enableSiteCoach.setOnPreferenceClickListener(new SiteCoachClickListener(this));
		updateSummary(categoryPreference);
	}
}
