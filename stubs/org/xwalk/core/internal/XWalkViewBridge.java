// Stand-in for Crosswalk's internal view bridge (see org.xwalk.core.XWalkView).
package org.xwalk.core.internal;

public class XWalkViewBridge {
	private final XWalkSettingsInternal settings = new XWalkSettingsInternal();

	public XWalkSettingsInternal getSettings() {
		return settings;
	}

	public void onDestroy() {
	}
}
