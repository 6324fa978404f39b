/*
 * Fixed strings with the client's application name, used as a log tag, and its set-config method
 * name.
 */
package com.lanraria.android.siteremote;

public final class SiteRemoteClientTools {
	public static final String ApplicationName = "SiteRemote Client"; 
	public static final String ConfigSetMethodName = "RemoteClient.SetDefaultConfig";
}
