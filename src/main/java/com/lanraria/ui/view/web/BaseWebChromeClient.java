/*
 * Adapts the platform WebChromeClient to the app's own WebChromeClientInterface. Nearly every
 * callback goes straight to the delegate, with JavaScript dialog results wrapped in small adapter
 * classes so that the delegate never sees the platform result types. Popups go through
 * onCreateWindow, which asks the overridable createWindow for a view, hands it to the engine and
 * then tells the delegate. Both fields are set only by the constructor, and the callbacks
 * dereference the delegate without a null check.
 */
package com.lanraria.ui.view.web;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.view.View;
import android.webkit.ConsoleMessage;
import android.webkit.GeolocationPermissions;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;
import android.webkit.PermissionRequest;
import android.webkit.ValueCallback;
import android.webkit.WebStorage;
import android.webkit.WebView;

/**
 * BaseWebChromeClient forwards the WebChromeClient callbacks to a WebChromeClientInterface,
 * passing the wrapping WebViewInterface instead of the WebView.
 */
public class BaseWebChromeClient extends android.webkit.WebChromeClient {
    /**
     * The wrapper reported to the delegate in place of the WebView that raised each callback.
     */
    WebViewInterface webView =null;
    /**
     * The delegate that receives the forwarded callbacks.
     */
    WebChromeClientInterface webChromeClient=null;

    public BaseWebChromeClient(WebViewInterface webView,WebChromeClientInterface webChromeClient) {
        this.webChromeClient = webChromeClient;
        this.webView = webView;
    }

    @Override
    public Bitmap getDefaultVideoPoster() {
        // Whatever the delegate returns, including null, goes straight back to the engine.
        return webChromeClient.getDefaultVideoPoster();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return webChromeClient.getVideoLoadingProgressView();
    }

    @Override
    public void onCloseWindow(WebView window) {
        // The delegate is told about this client's wrapper; the window argument is not passed on.
        webChromeClient.onCloseWindow(webView);
    }

    @Override
    public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
        return webChromeClient.onConsoleMessage(consoleMessage);
    }

    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        // The older string-based overload is forwarded separately from the ConsoleMessage one.
        webChromeClient.onConsoleMessage(message,lineNumber,sourceID);
    }

    /**
     * The new window is the view that createWindow builds; it is handed to the engine and then
     * reported. Without one, false means no window is created.
     */
    @Override
    public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
        WebViewInterface window = createWindow();
        if (window == null) {
            return false;
        }
        ((WebView.WebViewTransport) resultMsg.obj).setWebView((WebView) window.getView());
        // sendToTarget must come after setWebView, because the engine reads the transport when the
        // message is handled.
        resultMsg.sendToTarget();
        // The delegate hears about the popup only after the engine has it, and receives both the
        // opener's wrapper and the new window.
        webChromeClient.onCreateWindow(webView, window);
        return true;
    }

    /**
     * Builds the view for a popup window; null when this client opens none.
     */
    protected WebViewInterface createWindow() {
        return null;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // The platform callback is adapted by a method reference to the delegate's own callback
        // type, so calling that type's method ends the custom view.
        webChromeClient.onShowCustomView(view, callback::onCustomViewHidden);
    }

    @Override
    public void onHideCustomView() {
        webChromeClient.onHideCustomView();
    }

    @Override
    public void onExceededDatabaseQuota(String url, String databaseIdentifier, long quota, long estimatedDatabaseSize, long totalQuota, WebStorage.QuotaUpdater quotaUpdater) {
        // The quota updater is passed through unchanged, so the delegate answers the engine
        // directly.
        webChromeClient.onExceededDatabaseQuota(url,databaseIdentifier,quota,estimatedDatabaseSize,totalQuota,quotaUpdater);
    }

    @Override
    public void onGeolocationPermissionsHidePrompt() {
        webChromeClient.onGeolocationPermissionsHidePrompt();
    }

    @Override
    public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
        webChromeClient.onGeolocationPermissionsShowPrompt(origin,callback);
    }

    @Override
    public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
        // Each dialog result is wrapped anew. Returning true means the delegate will confirm or
        // cancel the wrapper later; returning false lets the engine show its default dialog.
        return webChromeClient.onJsAlert(webView,url,message,new JsResultWrapper(result));
    }

    @Override
    public boolean onJsBeforeUnload(WebView view, String url, String message, JsResult result) {
        return webChromeClient.onJsBeforeUnload(webView,url,message,new JsResultWrapper(result));
    }

    @Override
    public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
        return webChromeClient.onJsConfirm(webView,url,message,new JsResultWrapper(result));
    }

    @Override
    public boolean onJsPrompt(WebView view, String url, String message, String defaultValue, JsPromptResult result) {
        // The prompt wrapper also carries the text-accepting confirm.
        return  webChromeClient.onJsPrompt(webView,url,message,defaultValue,new JsPromptResultWrapper(result));
    }

    @Override
    public boolean onJsTimeout() {
        return webChromeClient.onJsTimeout();
    }

    @Override
    public void onPermissionRequest(PermissionRequest request) {
        // Permission requests pass through unwrapped, so the delegate grants or denies them on the
        // platform object.
        webChromeClient.onPermissionRequest(request);
    }

    @Override
    public void onPermissionRequestCanceled(PermissionRequest request) {
        webChromeClient.onPermissionRequestCanceled(request);
    }

    @Override
    public void onProgressChanged(WebView view, int newProgress) {
        webChromeClient.onProgressChanged(webView, newProgress);
    }

    @Override
    public void onReachedMaxAppCacheSize(long requiredStorage, long quota, WebStorage.QuotaUpdater quotaUpdater) {
        webChromeClient.onReachedMaxAppCacheSize(requiredStorage,quota,quotaUpdater);
    }

    @Override
    public void onReceivedIcon(WebView view, Bitmap icon) {
        webChromeClient.onReceivedIcon(webView,icon);
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        webChromeClient.onReceivedTitle(webView,title);
    }

    @Override
    public void onReceivedTouchIconUrl(WebView view, String url, boolean precomposed) {
        webChromeClient.onReceivedTouchIconUrl(webView,url,precomposed);
    }

    @Override
    public void onRequestFocus(WebView view) {
        webChromeClient.onRequestFocus(webView);
    }

    @Override
    public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
        // The parameter named webView shadows the field here, so the delegate receives the
        // platform WebView rather than the wrapper.
        return webChromeClient.onShowFileChooser(webView,filePathCallback,fileChooserParams);
    }

    @Override
    public void getVisitedHistory(ValueCallback<String[]> callback) {
        webChromeClient.getVisitedHistory(callback);
    }

    /**
     * Adapts a JsPromptResult to WebChromeClientInterface.JsPromptResult.
     */
    private class JsPromptResultWrapper extends JsResultWrapper implements WebChromeClientInterface.JsPromptResult {

        /**
         * The same object as the superclass's result, kept with its prompt type so that
         * confirm(String) can pass the entered text.
         */
        JsPromptResult promptResult;

        public JsPromptResultWrapper(JsPromptResult result) {
            super(result);
            promptResult = result;
        }

        @Override
        public void confirm(String s) {
            // Answers the prompt with the given text.
            promptResult.confirm(s);
        }
    }

    /**
     * Adapts a JsResult to WebChromeClientInterface.JsResult.
     */
    private class JsResultWrapper implements WebChromeClientInterface.JsResult {
        /**
         * The platform result that cancel and confirm act on.
         */
        JsResult result;
        public JsResultWrapper(JsResult result) {
            this.result = result;
        }

        @Override
        public void cancel() {
            result.cancel();
        }

        @Override
        public void confirm() {
            result.confirm();
        }
    }

}
