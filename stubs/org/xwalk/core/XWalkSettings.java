// Stand-in for Crosswalk's public settings (see XWalkView): plain values.
package org.xwalk.core;

public class XWalkSettings {
	public enum LayoutAlgorithm { NORMAL, SINGLE_COLUMN, NARROW_COLUMNS, TEXT_AUTOSIZING }

	private boolean useWideViewPort;
	private String userAgentString = "Crosswalk";
	private String acceptLanguages = "";
	private int textZoom = 100;
	private int defaultFontSize = 16;
	private int defaultFixedFontSize = 13;
	private boolean supportZoom = true;
	private boolean builtInZoomControls;
	private boolean supportSpatialNavigation;
	private boolean supportQuirksMode;
	private boolean supportMultipleWindows;
	private LayoutAlgorithm layoutAlgorithm = LayoutAlgorithm.NARROW_COLUMNS;

	public boolean getUseWideViewPort() { return useWideViewPort; }
	public void setUseWideViewPort(boolean value) { useWideViewPort = value; }
	public String getUserAgentString() { return userAgentString; }
	public void setUserAgentString(String value) { userAgentString = value; }
	public String getAcceptLanguages() { return acceptLanguages; }
	public void setAcceptLanguages(String value) { acceptLanguages = value; }
	public void setInitialPageScale(float scaleInPercent) { }
	public int getTextZoom() { return textZoom; }
	public void setTextZoom(int value) { textZoom = value; }
	public int getDefaultFontSize() { return defaultFontSize; }
	public void setDefaultFontSize(int value) { defaultFontSize = value; }
	public int getDefaultFixedFontSize() { return defaultFixedFontSize; }
	public void setDefaultFixedFontSize(int value) { defaultFixedFontSize = value; }
	public boolean supportZoom() { return supportZoom; }
	public void setSupportZoom(boolean value) { supportZoom = value; }
	public boolean getBuiltInZoomControls() { return builtInZoomControls; }
	public void setBuiltInZoomControls(boolean value) { builtInZoomControls = value; }
	public boolean getSupportSpatialNavigation() { return supportSpatialNavigation; }
	public void setSupportSpatialNavigation(boolean value) { supportSpatialNavigation = value; }
	public boolean getSupportQuirksMode() { return supportQuirksMode; }
	public void setSupportQuirksMode(boolean value) { supportQuirksMode = value; }
	public boolean supportMultipleWindows() { return supportMultipleWindows; }
	public void setSupportMultipleWindows(boolean value) { supportMultipleWindows = value; }
	public LayoutAlgorithm getLayoutAlgorithm() { return layoutAlgorithm; }
	public void setLayoutAlgorithm(LayoutAlgorithm value) { layoutAlgorithm = value; }
}
