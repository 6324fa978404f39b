/*
 * Receives license status events relayed by KnoxLicenseManager; errors carry both the code and its
 * constant name.
 */
package com.lanraria.quickstart;

public interface KnoxLicenseCallback {
    void onActivated();

    void onDeactivated();

    void onError(int code, String description);
}
