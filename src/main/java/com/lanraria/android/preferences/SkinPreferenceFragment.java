/*
 * Loads the skin preference screen and fills its two list preferences, "skin" and "startpage",
 * with names and values from the application's FilterOptions, attaching a PreferenceContextMenu to
 * each. Only the skin menu is kept in a field, and that menu is the one refreshed in onResume and
 * disposed in onDestroy.
 */
package com.lanraria.android.preferences;

import android.app.Application;
import android.os.Bundle;

import com.lanraria.android.FilterOptions;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.XmlRes;
import com.lanraria.android.ui.ExpandableListPreference;

public class SkinPreferenceFragment extends LanraRiaPreferenceFragment {
    private PreferenceContextMenu contextMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlRes.preference_screen_skin);

        // Assumes the host application is a LanraRiaApplication.
        Application app = getActivity().getApplication();
        FilterOptions filterOptions = ((LanraRiaApplication)app).getFilterOptions();

        ExpandableListPreference defaultSkinPref = (ExpandableListPreference) findPreference("skin");

        // Entry values and entries are parallel arrays: position i of one labels position i of the
        // other.
        defaultSkinPref.setEntryValues(filterOptions.getSkinValues());
        defaultSkinPref.setEntries(filterOptions.getSkinNames());

        contextMenu = new PreferenceContextMenu(this);
        defaultSkinPref.setContextMenu(contextMenu);

        ExpandableListPreference startpagePref = (ExpandableListPreference) findPreference("startpage");
        startpagePref.setEntryValues(filterOptions.getStartPageValues());
        startpagePref.setEntries(filterOptions.getStartPageNames());

        // Held only in a local variable, so onResume and onDestroy never call refresh or dispose
        // on this menu.
        PreferenceContextMenu startpageContextMenu = new PreferenceContextMenu(this);
        startpagePref.setContextMenu(startpageContextMenu);
    }

    @Override
    public void onDestroy() {
        contextMenu.dispose();
        super.onDestroy();
    }

    @Override
    public void onResume() {
        contextMenu.refresh();
        super.onResume();
    }
}
