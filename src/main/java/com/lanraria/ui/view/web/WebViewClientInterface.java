/*
 * Engine-neutral counterpart of Android's WebViewClient, covering page-load, navigation, key,
 * form, SSL, auth and error callbacks that receive a WebViewInterface instead of a concrete view.
 * WebViewClient gives each method a do-nothing or refusing default, and
 * WebViewInterface.setWebViewClient attaches an implementation to a view. Several methods hand
 * over a handler or Message that the implementation must answer to continue or stop the load.
 */
package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

public interface WebViewClientInterface {

	void onPageStarted(WebViewInterface view, String url, Bitmap favicon);
	void onPageFinished(WebViewInterface view, String url);

	/**
	 * Returning null lets the engine fetch the resource; a non-null response is used in its place.
	 */
	WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url);
	boolean shouldOverrideUrlLoading(WebViewInterface view, String url);

	boolean shouldOverrideKeyEvent(WebViewInterface view, KeyEvent theEvent);
	void onUnhandledKeyEvent(WebViewInterface view, KeyEvent theEvent);

	void onFormResubmission(WebViewInterface view, Message dontResend, Message resend);

	@Deprecated
	void onTooManyRedirects(WebViewInterface view, Message cancelMsg, Message continueMsg);

	/**
	 * The handler decides whether the load continues after a certificate error; WebViewClient
	 * always cancels.
	 */
	void onReceivedSslError(WebViewInterface view, SslErrorHandlerInterface handler, SslError error);
	void onReceivedHttpAuthRequest(WebViewInterface view, HttpAuthHandlerInterface handler, String host, String realm);
	void onLoadResource(WebViewInterface view, String url);
	void doUpdateVisitedHistory(WebViewInterface view, String url, boolean isReload);
	void onScaleChanged(WebViewInterface view, float oldScale, float newScale);
	void onReceivedLoginRequest(WebViewInterface view, String realm, String account, String args);

	/**
	 * Compare errorCode with the ERROR_ constants declared below.
	 */
	void onReceivedError(WebViewInterface view, int errorCode, String  description, String failingUrl);

	int ERROR_UNKNOWN = -1;
	int ERROR_HOST_LOOKUP = -2;
	int ERROR_UNSUPPORTED_AUTH_SCHEME = -3;
	int ERROR_AUTHENTICATION = -4;
	int ERROR_PROXY_AUTHENTICATION = -5;
	int ERROR_CONNECT = -6;
	int ERROR_IO = -7;
	int ERROR_TIMEOUT = -8;
	int ERROR_REDIRECT_LOOP = -9;
	int ERROR_UNSUPPORTED_SCHEME = -10;
	int ERROR_FAILED_SSL_HANDSHAKE = -11;
	int ERROR_BAD_URL = -12;
	int ERROR_FILE = -13;
	int ERROR_FILE_NOT_FOUND = -14;
	int ERROR_TOO_MANY_REQUESTS = -15;
}
