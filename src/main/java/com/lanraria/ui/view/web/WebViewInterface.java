/*
 * Engine-neutral contract for a web view that callers drive without knowing the engine behind it.
 * It covers loading, user-agent and zoom settings, history navigation, JavaScript bridging and
 * cache clearing. Behaviour is customised by attaching a WebViewClientInterface and a
 * WebChromeClientInterface. getView exposes the Android View for layout, and getEngine names the
 * engine in use.
 */
package com.lanraria.ui.view.web;

import android.view.View;
import android.webkit.DownloadListener;

import org.json.JSONObject;

public interface WebViewInterface {

	void applyParams(JSONObject params);

	void loadUrl(String url);
	void reload();
	void stopLoading();
	boolean isPageLoaded();

	String getUrl();
	String getUserAgentString();
	void setUserAgentString(String userAgent);

	void setUseWideViewPort(boolean value);
	boolean getUseWideViewPort();

	void setSupportZoom(boolean value);
	boolean getBuiltInZoomControls();
	void setBuiltInZoomControls(boolean value);
	double getDefaultZoom();
	void setDefaultZoom(double percent);

	void ping(final PingCallback callback);

	boolean getSupportMultipleWindows();
	void setSupportMultipleWindows(boolean allow);

	void clearCache(boolean includeDiskFiles);
	void clearHistory();
	void clearSslPreferences();
	void clearFormData();
	void addJavascriptInterface(Object object, String name);
	void removeJavascriptInterface(String name);
	void setDownloadListener(DownloadListener listener);

	KioskWebViewInterface getController();
	void setWebViewClient(WebViewClientInterface value);
	void setWebChromeClient(WebChromeClientInterface value);

	void setBackgroundColor(int color);
	void goBack();
	boolean canGoBack();

	void goForward();
	boolean canGoForward();
	void goBackOrForward(int steps);

	void clearMatches();

	String getEngine();

	/**
	 * isDestroyed lets callers check whether destroy has already run before making further calls
	 * on the view.
	 */
	void destroy();
	boolean isDestroyed();

	View getView();

	WebBackForwardListInterface cloneBackForwardList();
}
