package com.lanraria.siteremote;

/**
 * Application and configuration names for LanraRia; the set method resolves to "LanraRia
 * Android.SetConfig".
 */
public final class LanraRiaTools {
    public static final String ApplicationName = "LanraRia Android";
    public static final String ConfigName = "LanraRia Android";
    public static final String ConfigSetMethodName = ConfigName + ".SetConfig";

}
