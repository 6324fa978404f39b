/*
 * Declares operations to end the session, apply a configuration, and delete history, cookies or
 * caches selectively.
 */
package com.lanraria.core;

import app.settings.Configuration2;

public interface PrivateDataCleaner {
    void clearSession();

    void applyConfiguration(Configuration2 configuration);

    void deletePrivateData(boolean cleanHistory, boolean cleanCookies, boolean cleanCaches);
}
