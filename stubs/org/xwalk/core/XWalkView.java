// Stand-in for Crosswalk's XWalkView (the Crosswalk web runtime cannot be had here): a plain view
// that keeps the navigation history and reports loads to its clients; it renders nothing.
package org.xwalk.core;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import org.xwalk.core.internal.XWalkViewBridge;

public class XWalkView extends FrameLayout {
	private final XWalkViewBridge bridge = new XWalkViewBridge();
	private final XWalkSettings settings = new XWalkSettings();
	private final XWalkNavigationHistory history = new XWalkNavigationHistory(this);
	private XWalkUIClient uiClient;
	private XWalkResourceClient resourceClient;

	public XWalkView(Context context, Activity activity) {
		super(context);
	}

	public XWalkView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public XWalkView(Context context) {
		super(context);
	}

	private XWalkViewBridge getBridge() {
		return bridge;
	}

	public XWalkSettings getSettings() {
		return settings;
	}

	public XWalkNavigationHistory getNavigationHistory() {
		return history;
	}

	public void setUIClient(XWalkUIClient client) {
		uiClient = client;
	}

	public void setResourceClient(XWalkResourceClient client) {
		resourceClient = client;
	}

	public void setDownloadListener(XWalkDownloadListener listener) {
	}

	public void addJavascriptInterface(Object object, String name) {
	}

	/** Scripts ("javascript:" URLs) run nowhere; any other URL becomes a new history entry. */
	public void load(String url, String content) {
		if (url == null || url.startsWith("javascript:"))
			return;
		history.push(url);
		loaded(url);
	}

	public void loadAppFromManifest(String url, String manifest) {
		load(url, null);
	}

	void loaded(String url) {
		if (uiClient != null)
			uiClient.onPageLoadStarted(this, url);
		if (resourceClient != null)
			resourceClient.onProgressChanged(this, 100);
		if (uiClient != null)
			uiClient.onPageLoadStopped(this, url, XWalkUIClient.LoadStatus.FINISHED);
	}

	public String getUrl() {
		XWalkNavigationItem item = history.getCurrentItem();
		return item == null ? null : item.getUrl();
	}

	public void reload(int mode) {
		String url = getUrl();
		if (url != null)
			loaded(url);
	}

	public void stopLoading() {
	}

	public boolean getBuiltInZoomControls() {
		return settings.getBuiltInZoomControls();
	}

	public void setInitialScale(int scaleInPercent) {
	}

	public void clearCache(boolean includeDiskFiles) {
	}

	public void onDestroy() {
		removeAllViews();
	}
}
