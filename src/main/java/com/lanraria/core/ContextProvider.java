/*
 * Stores a Context that is either injected through the constructor or set later.
 */
package com.lanraria.core;

import android.content.Context;

import com.google.inject.Inject;

public class ContextProvider implements ContextHolder {
    private Context context;

    /**
     * Leaves the context null; getContext returns null until setContext is called.
     */
    public ContextProvider() {
    }

    @Inject
    public ContextProvider(Context context) {
        this.setContext(context);
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public Context getContext() {
        if (null == this.context) {
            return null;
        }

        return this.context;
    }
}
