package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * Default chrome client where every callback does nothing or declines, the twin of WebViewClient.
 * Subclasses override only the callbacks they need.
 */
public class WebChromeClient implements WebChromeClientInterface {

	@Override
	public void onReceivedIcon(WebViewInterface view, Bitmap icon) {
	}

	@Override
	public void onReceivedTitle(WebViewInterface view, String title) {
	}

	@Override
	public void onReceivedTouchIconUrl(WebViewInterface view, String url, boolean precomposed) {
	}

	@Override
	public void onProgressChanged(WebViewInterface view, int newProgress) {
	}

	@Override
	public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> fromCallback, android.webkit.WebChromeClient.FileChooserParams fileChooserParams) {
		// false: no chooser is shown.
		return false;
	}

	@Override
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		uploadMsg.onReceiveValue(null);
	}

	@Override
	public void setupAutoFill(Message msg) {
	}

	@Override
	public void onHideCustomView() {
	}

	@Override
	public void onRequestFocus(WebViewInterface view) {
	}

	@Override
	@Deprecated
	public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
		// Keeps the current quota.
		quotaUpdater.updateQuota(quota);
	}

	@Override
	@Deprecated
	public void onConsoleMessage(String message, int lineNumber, String sourceID) {
	}

	@Override
	public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
		return false;
	}

	/**
	 * The page dialogs return false, so the engine shows its own dialog or none.
	 */
	@Override
	public boolean onJsConfirm(WebViewInterface view, String url, String message, JsResult result) {
		return false;
	}

	@Override
	public boolean onJsBeforeUnload(WebViewInterface view, String url, String message, JsResult result) {
		return false;
	}

	@Override
	public boolean onJsPrompt(WebViewInterface view, String url, String message, String defaultValue, JsPromptResult result) {
		return false;
	}

	@Override
	public boolean onJsAlert(WebViewInterface view, String url, String message, JsResult result) {
		return false;
	}

	@Override
	public boolean onJsTimeout() {
		return true;
	}

	@Override
	@Deprecated
	public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
		quotaUpdater.updateQuota(currentQuota);
	}

	@Override
	public void getVisitedHistory(ValueCallback<String[]> uploadMsg) {
	}

	@Override
	public void onCloseWindow(WebViewInterface window) {
	}

	@Override
	public void onCreateWindow(WebViewInterface view, WebViewInterface webView) {
	}

	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
	}

	@Override
	public void onGeolocationPermissionsHidePrompt() {
	}

	@Override
	@Deprecated
	public void onShowCustomView(View view, int i, CustomViewCallback customViewCallback) {
	}

	@Override
	public void onPermissionRequest(PermissionRequest request) {
		// Refused unless a subclass decides.
		request.deny();
	}

	@Override
	public void onPermissionRequestCanceled(PermissionRequest request) {
	}

	@Override
	public void onShowCustomView(View view, CustomViewCallback callback) {
	}

	@Override
	public View getVideoLoadingProgressView() {
		return null;
	}

	@Override
	public Bitmap getDefaultVideoPoster() {
		return null;
	}
}
