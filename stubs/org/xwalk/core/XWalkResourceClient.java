// Stand-in for Crosswalk's resource client (see XWalkView): the callbacks the engine would call.
package org.xwalk.core;

import android.net.http.SslError;
import android.webkit.ValueCallback;
import android.webkit.WebResourceResponse;

public class XWalkResourceClient {
	public XWalkResourceClient(XWalkView view) {
	}

	public WebResourceResponse shouldInterceptLoadRequest(XWalkView view, String url) {
		return null;
	}

	public boolean shouldOverrideUrlLoading(XWalkView view, String url) {
		return false;
	}

	/** Without a client's answer a certificate error refuses the load. */
	public void onReceivedSslError(XWalkView view, ValueCallback<Boolean> callback, SslError error) {
		callback.onReceiveValue(false);
	}

	public void onReceivedLoadError(XWalkView view, int errorCode, String description, String failingUrl) {
	}

	public void onProgressChanged(XWalkView view, int progressInPercent) {
	}

	public void onLoadStarted(XWalkView view, String url) {
	}

	public void onLoadFinished(XWalkView view, String url) {
	}
}
