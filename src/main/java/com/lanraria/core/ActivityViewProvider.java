/*
 * Gives view lookup and layout inflation against whichever Activity the injected ActivityProvider
 * holds, fetching it again on every call so a replaced Activity is picked up.
 */
package com.lanraria.core;

import android.view.LayoutInflater;
import android.view.View;

import com.google.inject.Inject;

public class ActivityViewProvider {
    final ActivityProvider activityProvider;

    @Inject
    public ActivityViewProvider(ActivityProvider activityProvider) {
        this.activityProvider = activityProvider;
    }

    public View findView(int viewId) {
        return activityProvider.getActivity().findViewById(viewId);
    }

    public LayoutInflater getInflater() {
        return activityProvider.getActivity().getLayoutInflater();
    }
}
