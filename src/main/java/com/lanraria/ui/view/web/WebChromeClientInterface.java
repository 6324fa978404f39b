/*
 * Engine-neutral browser-chrome callbacks modelled on Android's WebChromeClient, but most of them
 * receive the project's WebViewInterface instead of a concrete WebView, so one listener type works
 * whichever engine backs the view. The nested JsResult, JsPromptResult and CustomViewCallback take
 * the place of the platform's callback objects, letting an implementation answer JavaScript
 * dialogs or dismiss fullscreen views without engine types. Some methods still take platform types
 * (WebView, ValueCallback, GeolocationPermissions.Callback, PermissionRequest), so implementers of
 * those work with android.webkit directly.
 */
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

@SuppressWarnings("unused")
public interface WebChromeClientInterface {

	void onReceivedIcon(WebViewInterface view, Bitmap icon);
	void onReceivedTitle(WebViewInterface view, String title);
	void onReceivedTouchIconUrl(WebViewInterface view, String url, boolean precomposed);
	void onProgressChanged(WebViewInterface view, int newProgress);
	/**
	 * Unlike its neighbours this takes a platform WebView. As with the platform callback,
	 * returning true means the implementation will deliver the chosen files to fromCallback.
	 */
	boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> fromCallback, android.webkit.WebChromeClient.FileChooserParams fileChooserParams);
	void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture);
	void setupAutoFill(Message msg);
	void onHideCustomView();
	void onRequestFocus(WebViewInterface view);

	@Deprecated
	void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater);

	@Deprecated
	void onConsoleMessage(String message, int lineNumber, String sourceID);
	boolean onConsoleMessage(ConsoleMessage consoleMessage);

	/**
	 * As with the platform convention, returning true means the implementation handles the dialog
	 * itself and answers through result's confirm or cancel.
	 */
	boolean onJsConfirm(WebViewInterface view, String url, String message, JsResult result);
	boolean onJsBeforeUnload(WebViewInterface view, String url, String message, JsResult result);
	boolean onJsPrompt(WebViewInterface view, String url, String message, String defaultValue, JsPromptResult result);
	boolean onJsAlert(WebViewInterface view, String url, String message, JsResult result);
	boolean onJsTimeout();

	/**
	 * Extends plain confirm/cancel with a confirm that carries the text the user entered in the
	 * prompt.
	 */
	interface JsPromptResult extends JsResult
	{
		void confirm(String result);
	}

	interface JsResult
	{
		void cancel();
		void confirm();
	}

	@Deprecated
	void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater);

	void getVisitedHistory(ValueCallback<String[]> uploadMsg);
	void onCloseWindow(WebViewInterface window);

	void onCreateWindow(final WebViewInterface view, final WebViewInterface webView );

	void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback );
	void onGeolocationPermissionsHidePrompt();

	@Deprecated
	void onShowCustomView(View view, int i, CustomViewCallback customViewCallback);

	void onPermissionRequest(PermissionRequest request);
	void onPermissionRequestCanceled(PermissionRequest request);

	void onShowCustomView(View view, WebChromeClientInterface.CustomViewCallback callback);

	View getVideoLoadingProgressView();

	Bitmap getDefaultVideoPoster();

	interface CustomViewCallback
	{
		void onCustomViewHidden();
	}
}
