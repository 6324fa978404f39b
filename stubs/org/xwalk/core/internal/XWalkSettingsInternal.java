// Stand-in for Crosswalk's internal settings (see org.xwalk.core.XWalkView): plain values.
package org.xwalk.core.internal;

public class XWalkSettingsInternal {
	private boolean allowContentAccess;
	private boolean allowFileAccess;
	private boolean allowScriptsToCloseWindows;
	private int cacheMode = -1;
	private boolean loadsImagesAutomatically = true;
	private boolean supportMultipleWindows;
	private boolean geolocationEnabled;
	private boolean useWideViewPort;
	private String userAgentString = "Crosswalk";

	public boolean getAllowContentAccess() { return allowContentAccess; }
	public void setAllowContentAccess(boolean value) { allowContentAccess = value; }
	public boolean getAllowFileAccess() { return allowFileAccess; }
	public void setAllowFileAccess(boolean value) { allowFileAccess = value; }
	public boolean getAllowScriptsToCloseWindows() { return allowScriptsToCloseWindows; }
	public void setAllowScriptsToCloseWindows(boolean value) { allowScriptsToCloseWindows = value; }
	public int getCacheMode() { return cacheMode; }
	public void setCacheMode(int value) { cacheMode = value; }
	public boolean getLoadsImagesAutomatically() { return loadsImagesAutomatically; }
	public void setLoadsImagesAutomatically(boolean value) { loadsImagesAutomatically = value; }
	public boolean supportMultipleWindows() { return supportMultipleWindows; }
	public void setSupportMultipleWindows(boolean value) { supportMultipleWindows = value; }
	public void setGeolocationEnabled(boolean value) { geolocationEnabled = value; }
	public boolean getUseWideViewPort() { return useWideViewPort; }
	public void setUseWideViewPort(boolean value) { useWideViewPort = value; }
	public String getUserAgentString() { return userAgentString; }
	public void setUserAgentString(String value) { userAgentString = value; }
}
