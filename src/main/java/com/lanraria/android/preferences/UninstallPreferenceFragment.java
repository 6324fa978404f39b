/*
 * Loads the uninstall preference screen from its XML resource when the fragment is created, with
 * no further setup.
 */
package com.lanraria.android.preferences;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.lanraria.android.XmlRes;

public class UninstallPreferenceFragment extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlRes.preference_screen_uninstall);
    }
}
