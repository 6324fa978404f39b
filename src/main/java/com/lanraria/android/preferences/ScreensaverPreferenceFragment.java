/*
 * Screensaver settings fragment. It fills the screensaver list with the plugin ids and labels from
 * the application's filter options, which the code treats as parallel arrays of values and display
 * names. A PreferenceContextMenu is attached to that list; it is created in onCreate, refreshed on
 * each resume and released in onDestroy. The activators entry gets its summary template right away
 * so it shows the current selection.
 */
package com.lanraria.android.preferences;

import android.os.Bundle;

import com.lanraria.android.ResourceIds;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.XmlRes;
import com.lanraria.android.ui.ExpandableListPreference;
import com.lanraria.android.ui.FixedMultiSelectListPreference;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreensaverPreferenceFragment extends LanraRiaPreferenceFragment {
	private PreferenceContextMenu contextMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(XmlRes.preference_screen_screensaver);

		// Relies on the application context being the LanraRiaApplication instance.
		LanraRiaApplication app = (LanraRiaApplication) getActivity().getApplicationContext();

		// Entry values are plugin ids and entries are labels, so position i in one matches
		// position i in the other.
		List<String> plugins = new ArrayList<String>();
		plugins.addAll(Arrays.asList(app.getFilterOptions().getPluginIds()));

		List<String> pluginLabels = new ArrayList<String>();
		pluginLabels.addAll(Arrays.asList(app.getFilterOptions().getPluginLabels()));

		ExpandableListPreference screensaver = (ExpandableListPreference) findPreference("screensaver");
		screensaver.setEntryValues(plugins.toArray(new String[plugins.size()]));
		screensaver.setEntries(pluginLabels.toArray(new String[plugins.size()]));
		// Kept in a field so onResume and onDestroy can reach the same menu instance.
		contextMenu = new PreferenceContextMenu(this);
		screensaver.setContextMenu(contextMenu);

		FixedMultiSelectListPreference screensaverActivators =
			(FixedMultiSelectListPreference)findPreference(getString(ResourceIds.setting_screensaver_activators));
		// Formats the summary now; the inherited change listener only fires on later changes.
		updateSummary(screensaverActivators);
	}

	@Override
	public void onDestroy() {
		// Released before super.onDestroy; onCreate must have run, since the field is set there.
		contextMenu.release();
		super.onDestroy();
	}

	@Override
	public void onResume() {
		contextMenu.refresh();
		super.onResume();
	}
}
