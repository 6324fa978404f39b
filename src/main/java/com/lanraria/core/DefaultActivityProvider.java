/*
 * Stores the current Activity and, when one is set, shares it as the Context in ContextHolder and
 * hands its window to the UI visibility control, so all three see the same Activity.
 */
package com.lanraria.core;

import android.app.Activity;

import com.google.inject.Inject;

public class DefaultActivityProvider implements ActivityProvider {

    private Activity activity;
    private final ContextHolder contextProvider;
    private final UiVisibilityControl uiController;

    @Inject
    public DefaultActivityProvider(ContextHolder contextProvider, UiVisibilityControl uiController) {
        this.contextProvider = contextProvider;
        this.uiController = uiController;
    }

    @Override
    public void setActivity(Activity activity) {
        this.activity = activity;
        contextProvider.setContext(activity);
        uiController.attachWindow(activity.getWindow());
    }

    @Override
    public Activity getActivity() {
        // Returns null until setActivity has been called.
        if (activity == null)
            return null;
        return activity;
    }
}
