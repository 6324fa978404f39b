/*
 * Passes every JavaScriptInterface call unchanged to another implementation and pairs it with one
 * WebView. The three RPC methods also publish that view in the shared static
 * ObjectModel.CurrentCallingView for the length of the forwarded call, so code reached through the
 * call can tell which view made the request. They do this while holding
 * ObjectModel.CurrentCallingViewSyncRoot and set the field back to null afterwards. All other
 * methods leave that shared state untouched.
 */
package com.lanraria.android.objectmodel.core;

import android.webkit.URLUtil;
import android.webkit.WebView;

import com.lanraria.android.objectmodel.BrowserInterface;
import com.lanraria.android.objectmodel.ComponentInterface;
import com.lanraria.android.objectmodel.ConfigurationInterface;
import com.lanraria.android.objectmodel.ILogfile;
import com.lanraria.android.objectmodel.JavaScriptInterface;
import com.lanraria.android.objectmodel.SkinInterface;
import com.lanraria.android.ui.HtmlDialog;
import com.lanraria.android.ui.HtmlPopup;

public class ObjectModelWrapper implements JavaScriptInterface {

    /**
     * This is the target of every forwarded call. The constructor stores it as given and never
     * replaces it.
     */
    private JavaScriptInterface javaScriptInterface;
    /**
     * Used only as the value put in ObjectModel.CurrentCallingView during RPC calls.
     */
    private WebView webView;

    public ObjectModelWrapper(JavaScriptInterface objectModel, WebView webView) {
        this.javaScriptInterface = objectModel;
        this.webView = webView;
    }

    @Override
    public void clearSuggestions() {
        javaScriptInterface.clearSuggestions();
    }

    @Override
    public HtmlDialog.Builder createHtmlDialogBuilder() {
        return javaScriptInterface.createHtmlDialogBuilder();
    }

    @Override
    public HtmlPopup.Builder createHtmlPopupBuilder() {
        return javaScriptInterface.createHtmlPopupBuilder();
    }

    @Override
    public BrowserInterface getBrowser() {
        return javaScriptInterface.getBrowser();
    }

    @Override
    public ConfigurationInterface getConfiguration() {
        return javaScriptInterface.getConfiguration();
    }

    @Override
    public ComponentInterface getCurrentComponent() {
        return javaScriptInterface.getCurrentComponent();
    }

    @Override
    public String getCurrentLocale() {
        return javaScriptInterface.getCurrentLocale();
    }

    @Override
    public String getCurrentOrientation() {
        return javaScriptInterface.getCurrentOrientation();
    }

    @Override
    public String getDefaultLocale() {
        return javaScriptInterface.getDefaultLocale();
    }

    @Override
    public String getDeviceBrand() {
        return javaScriptInterface.getDeviceBrand();
    }

    @Override
    public String getSearchProviderJson() {
        return javaScriptInterface.getSearchProviderJson();
    }

    @Override
    public String getSearchProviderNameByUrl(String url) {
        return javaScriptInterface.getSearchProviderNameByUrl(url);
    }

    @Override
    public SkinInterface getSkin() {
        return javaScriptInterface.getSkin();
    }

    @Override
    public String getSupportedLocales() {
        return javaScriptInterface.getSupportedLocales();
    }

    @Override
    public URLUtil getUrlUtil() {
        return javaScriptInterface.getUrlUtil();
    }

    @Override
    public boolean hasAdminRights() {
        return javaScriptInterface.hasAdminRights();
    }

    @Override
    public boolean hasPassword() {
        return javaScriptInterface.hasPassword();
    }

    @Override
    public boolean hidesBottomBar() {
        return javaScriptInterface.hidesBottomBar();
    }

    @Override
    public boolean hidesQuitButton() {
        return javaScriptInterface.hidesQuitButton();
    }

    @Override
    public boolean isHardwareAccelerated() {
        return javaScriptInterface.isHardwareAccelerated();
    }

    @Override
    public boolean isLiteVersion() {
        return javaScriptInterface.isLiteVersion();
    }

    @Override
    public void logout() {
        javaScriptInterface.logout();
    }

    @Override
    public void quit() {
        javaScriptInterface.quit();
    }

    @Override
    public String getExternalStoragePath() {
        return javaScriptInterface.getExternalStoragePath();
    }

    @Override
    public void sendNotification(String message) {
        javaScriptInterface.sendNotification(message);
    }

    @Override
    public void setCurrentLocale(String locale) {
        javaScriptInterface.setCurrentLocale(locale);
    }

    @Override
    public void showSuggestions(String text, String options, int position) {
        javaScriptInterface.showSuggestions(text, options, position);
    }

    @Override
    public void showSuggestions(String text, String options, int left, int top, int width) {
        javaScriptInterface.showSuggestions(text, options, left, top, width);
    }

    @Override
    public void invokeSiteRemoteRpc(String url, int id) {
        // The lock is held across the whole delegated call. RPC calls from any wrapper therefore
        // run one at a time, and no other wrapper can overwrite the calling view before this call
        // finishes.
        synchronized (ObjectModel.CurrentCallingViewSyncRoot) {
            ObjectModel.CurrentCallingView = this.webView;
            javaScriptInterface.invokeSiteRemoteRpc(url, id);
            ObjectModel.CurrentCallingView = null;
        }
    }

    @Override
    public String invokeHostRpc(String request) throws InterruptedException {
        synchronized (ObjectModel.CurrentCallingViewSyncRoot) {
            ObjectModel.CurrentCallingView = this.webView;
            // The result is kept in a local so the shared field can be cleared before returning.
            String result = javaScriptInterface.invokeHostRpc(request);
            ObjectModel.CurrentCallingView = null;
            return result;
        }
    }

    @Override
    public String invokeServiceRpc(String request) {
        synchronized (ObjectModel.CurrentCallingViewSyncRoot) {
            ObjectModel.CurrentCallingView = this.webView;
            String result = javaScriptInterface.invokeServiceRpc(request);
            ObjectModel.CurrentCallingView = null;
            return result;
        }
    }

    @Override
    public String runProcess(String command, String arguments, String directory, String environment) {
        // Process calls do not set CurrentCallingView, unlike the RPC methods above.
        return javaScriptInterface.runProcess(command, arguments, directory, environment);
    }

    @Override
    public int startProcess(String command, String arguments, String directory, String environment) {
        return javaScriptInterface.startProcess(command, arguments, directory, environment);
    }

    @Override
    public ILogfile getLogfile() {
        return javaScriptInterface.getLogfile();
    }
}
