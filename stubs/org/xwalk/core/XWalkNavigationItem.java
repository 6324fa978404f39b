// Stand-in for Crosswalk's history entry (see XWalkView).
package org.xwalk.core;

public class XWalkNavigationItem {
	private final String url;

	XWalkNavigationItem(String url) {
		this.url = url;
	}

	public String getUrl() {
		return url;
	}

	public String getOriginalUrl() {
		return url;
	}

	public String getTitle() {
		return url;
	}
}
