// Stand-in for Crosswalk's UI client (see XWalkView): the callbacks the engine would call, doing
// nothing by default.
package org.xwalk.core;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.ValueCallback;

public class XWalkUIClient {
	public enum InitiateBy { BY_USER_GESTURE, BY_JAVASCRIPT }
	public enum JavascriptMessageType { JAVASCRIPT_ALERT, JAVASCRIPT_CONFIRM, JAVASCRIPT_PROMPT, JAVASCRIPT_BEFOREUNLOAD }
	public enum ConsoleMessageType { DEBUG, ERROR, LOG, INFO, WARNING }
	public enum LoadStatus { FINISHED, FAILED, CANCELLED }

	public XWalkUIClient(XWalkView view) {
	}

	public void onFullscreenToggled(XWalkView view, boolean enterFullscreen) {
	}

	public boolean onCreateWindowRequested(XWalkView view, InitiateBy initiator, ValueCallback<XWalkView> callback) {
		return false;
	}

	public void onIconAvailable(XWalkView view, String url, Message startDownload) {
	}

	public void onJavascriptCloseWindow(XWalkView view) {
	}

	public boolean onJavascriptModalDialog(XWalkView view, JavascriptMessageType type, String url, String message, String defaultValue, XWalkJavascriptResult result) {
		return false;
	}

	public boolean onConsoleMessage(XWalkView view, String message, int lineNumber, String sourceId, ConsoleMessageType messageType) {
		return false;
	}

	public void onReceivedTitle(XWalkView view, String title) {
	}

	public void onRequestFocus(XWalkView view) {
	}

	public void onReceivedIcon(XWalkView view, String url, Bitmap icon) {
	}

	public void openFileChooser(XWalkView view, ValueCallback<Uri> uploadFile, String acceptType, String capture) {
	}

	public boolean shouldOverrideKeyEvent(XWalkView view, KeyEvent event) {
		return false;
	}

	public void onUnhandledKeyEvent(XWalkView view, KeyEvent event) {
	}

	public void onScaleChanged(XWalkView view, float oldScale, float newScale) {
	}

	public void onPageLoadStarted(XWalkView view, String url) {
	}

	public void onPageLoadStopped(XWalkView view, String url, LoadStatus status) {
	}
}
