/*
 * Supplies the ComponentName of LanraRiaActivity, built from the holder's current context.
 */
package com.lanraria.core;

import android.content.ComponentName;

import com.google.inject.Inject;

public class LanraRiaComponentProvider implements ComponentNameProvider {
    ContextHolder contextProvider;

    @Inject
    public LanraRiaComponentProvider(ContextHolder contextProvider) {
        this.contextProvider = contextProvider;
    }

    @Override
    public ComponentName get() {
        // A new ComponentName is built on every call, so the holder must already hold a context.
        return new ComponentName(contextProvider.getContext(), LanraRiaActivity.class);
    }
}
