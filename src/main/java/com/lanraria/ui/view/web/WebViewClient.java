/*
 * Base implementation of WebViewClientInterface that a subclass extends, overriding only the
 * callbacks it needs. Notification callbacks do nothing, and query callbacks let the engine
 * proceed normally. Where a decision must be made, it picks the refusing answer: form reposts and
 * redirect loops are cancelled, and SSL errors and HTTP auth challenges are declined.
 */
package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.WebResourceResponse;

public class WebViewClient implements WebViewClientInterface {

	/**
	 * These hide the identically valued constants inherited from WebViewClientInterface. The
	 * values match the negative codes of Android's WebViewClient, so an errorCode passed to
	 * onReceivedError compares the same against either.
	 */
	public static final int ERROR_UNKNOWN = -1;
	public static final int ERROR_HOST_LOOKUP = -2;
	public static final int ERROR_UNSUPPORTED_AUTH_SCHEME = -3;
	public static final int ERROR_AUTHENTICATION = -4;
	public static final int ERROR_PROXY_AUTHENTICATION = -5;
	public static final int ERROR_CONNECT = -6;
	public static final int ERROR_IO = -7;
	public static final int ERROR_TIMEOUT = -8;
	public static final int ERROR_REDIRECT_LOOP = -9;
	public static final int ERROR_UNSUPPORTED_SCHEME = -10;
	public static final int ERROR_FAILED_SSL_HANDSHAKE = -11;
	public static final int ERROR_BAD_URL = -12;
	public static final int ERROR_FILE = -13;
	public static final int ERROR_FILE_NOT_FOUND = -14;
	public static final int ERROR_TOO_MANY_REQUESTS = -15;

	@Override
	public void onPageStarted(WebViewInterface view, String url, Bitmap favicon)
	{
	}

	@Override
	public void onPageFinished(WebViewInterface view, String url)
	{
	}

	@Override
	public boolean shouldOverrideKeyEvent(WebViewInterface view, KeyEvent theEvent)
	{
		// False lets the engine process the key event itself.
		return false;
	}

	@Override
	public void onUnhandledKeyEvent(WebViewInterface view, KeyEvent theEvent)
	{
	}

	@Override
	public WebResourceResponse shouldInterceptRequest(WebViewInterface view, String url)
	{
		// Null means no substitute response, so the engine fetches the resource normally.
		return null;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebViewInterface view, String url)
	{
		// False leaves the navigation to the engine instead of the host taking it over.
		return false;
	}

	@Override
	public void onFormResubmission(WebViewInterface view, Message dontResend, Message resend)
	{
		// Sending dontResend declines to repost form data; the resend message is never sent.
		dontResend.sendToTarget();
	}

	@Override
	@Deprecated
	public void onTooManyRedirects(WebViewInterface view, Message cancelMsg, Message continueMsg)
	{
		// Stops the load instead of following further redirects.
		cancelMsg.sendToTarget();
	}

	@Override
	public void onReceivedSslError(WebViewInterface view, SslErrorHandlerInterface handler, SslError error) {
		// Cancelling aborts a page whose certificate produced an error instead of proceeding.
		handler.cancel();
	}

	@Override
	public void onReceivedHttpAuthRequest(WebViewInterface view, HttpAuthHandlerInterface handler, String host, String realm) {
		// Declines the credential challenge, so pages needing HTTP auth fail unless a subclass
		// supplies credentials.
		handler.cancel();
	}

	@Override
	public void onLoadResource(WebViewInterface view, String url) {

	}

	@Override
	public void doUpdateVisitedHistory(WebViewInterface view, String url, boolean isReload) {

	}

	@Override
	public void onScaleChanged(WebViewInterface view, float oldScale, float newScale) {

	}

	@Override
	public void onReceivedLoginRequest(WebViewInterface view, String realm, String account, String args) {

	}

	@Override
	public void onReceivedError(WebViewInterface view, int errorCode, String description, String failingUrl) {

	}
}
