/*
 * Supplies the PackageManager and package name for looking up installed package information.
 */
package com.lanraria.core;

import android.content.pm.PackageManager;

public interface PackageManagerProvider {
    public PackageManager get();
    public String getPackageName();
}
