/*
 * Acts as a redirect: each time it resumes, it starts QuickstartActivity and finishes the hosting
 * activity, so this screen closes instead of showing preferences.
 */
package com.lanraria.android.preferences;

import android.app.Activity;
import android.content.Intent;
import android.preference.PreferenceFragment;

import com.lanraria.android.QuickstartActivity;

public class StartPreferenceFragment extends PreferenceFragment {

    @Override
    public void onResume() {
        super.onResume();
        Activity activity = getActivity();
        Intent intent = new Intent(activity, QuickstartActivity.class);
        activity.startActivity(intent);
        activity.finish();
    }
}
