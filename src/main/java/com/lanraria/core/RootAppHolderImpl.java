/*
 * Stores the root app in one field; get returns null until setRootApp has been called, and each
 * later call replaces the value.
 */
package com.lanraria.core;

import com.lanraria.apps.AppInstance;

public class RootAppHolderImpl implements RootAppHolder {
    private AppInstance rootApp;
    
    @Override
    public void setRootApp(AppInstance rootApp) {
        this.rootApp = rootApp;
    }

    @Override
    public AppInstance get() {
        return this.rootApp;
    }

}
