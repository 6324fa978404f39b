/*
 * Fixed strings naming the application and its configuration; the set-config method name is the
 * application name with a suffix.
 */
package com.lanraria.android.siteremote;

public final class LanraRiaTools {
    public static final String ApplicationName = "LanraRia Android"; //$NON-NLS-1$
    public static final String ConfigName = "LanraRia Android"; //$NON-NLS-1$
    public static final String ConfigSetMethodName = ApplicationName + ".SetConfig"; //$NON-NLS-1$
}
