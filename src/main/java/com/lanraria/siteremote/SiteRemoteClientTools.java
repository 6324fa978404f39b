/*
 * Constant names for the SiteRemote Client application and its default-config method.
 */
package com.lanraria.siteremote;

public final class SiteRemoteClientTools {
    public static final String ApplicationName = "SiteRemote Client";
    public static final String ConfigSetMethodName = "RemoteClient.SetDefaultConfig";

}
