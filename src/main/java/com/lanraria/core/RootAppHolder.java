/*
 * Holds a single root AppInstance: setRootApp stores it and get returns it.
 */
package com.lanraria.core;

import com.lanraria.apps.AppInstance;

public interface RootAppHolder {
    void setRootApp(AppInstance rootApp);
    
    AppInstance get();
}
