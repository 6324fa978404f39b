/*
 * Gates every JavaScriptInterface call on whether the browser allows the web view's current URL,
 * and forwards the call to browser.getObjectModel() only when it does. checkObjectModelAccess runs
 * the URL check as a runnable posted to the browser, then blocks the calling thread on a latch for
 * up to five seconds to collect the answer. A denied call does nothing if the method is void.
 * Otherwise it returns null, false or -1, depending on the return type. The check runs again on
 * every call, so a page that navigates away between calls is judged by its new URL.
 */
package com.lanraria.android.objectmodel.core;

import android.util.Log;
import android.webkit.URLUtil;

import com.lanraria.android.browser.KioskBrowser;
import com.lanraria.android.objectmodel.BrowserInterface;
import com.lanraria.android.objectmodel.ComponentInterface;
import com.lanraria.android.objectmodel.ConfigurationInterface;
import com.lanraria.android.objectmodel.ILogfile;
import com.lanraria.android.objectmodel.JavaScriptInterface;
import com.lanraria.android.objectmodel.SkinInterface;
import com.lanraria.android.ui.HtmlDialog;
import com.lanraria.android.ui.HtmlPopup;
import com.lanraria.android.util.LogTags;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ObjectModelAuthorization implements JavaScriptInterface {

    /**
     * Serves two roles: it supplies the URL check and the web view, and its object model is the
     * real target of every allowed call.
     */
    KioskBrowser browser;

    public ObjectModelAuthorization(KioskBrowser browser) {
        this.browser = browser;
    }

    /**
     * Holds the result of the access check computed on the browser's thread.
     */
    public class BoolWrapper {

        /**
         * Starts false, so any path that never sets it, such as an exception or a runnable that
         * has not run yet, counts as denied.
         */
        public Boolean Value;

        public BoolWrapper() {
            Value = false;
        }
    }

    /**
     * Returns true only if the posted check finished and the URL was allowed. If the wait times
     * out or is interrupted, it returns whatever the wrapper holds at that moment, which is false
     * unless the runnable has already written it.
     */
    private boolean checkObjectModelAccess() {
        final CountDownLatch latch = new CountDownLatch(1);
        final BoolWrapper wrapper = new BoolWrapper();
        // The URL is read inside a runnable posted to the browser, so the web view is queried on
        // the browser's own thread rather than on the thread that called into this object.
        browser.post(new Runnable() {
            @Override
            public void run() {
                try {
                    wrapper.Value = browser.isUrlAllowed(browser.getWebview().getUrl());
                }
                catch (Exception exception) {
                    // Logging is the only handling here. Value stays false, so the call is denied.
                    Log.e(LogTags.TAG, String.format("checkObjectModelAccess failed.\n\n%s", exception.getMessage()), exception);
                }
                // This sits outside the try block, so the waiting thread is released even when the
                // check throws. Without it, the caller would sit out the full five seconds.
                latch.countDown();
            }
        });

        try {
            // The boolean returned by await is ignored. A timeout is not told apart from success,
            // and the answer comes from the wrapper alone.
            latch.await(5L, TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        return wrapper.Value;
    }

    @Override
    public void clearSuggestions() {
        if (checkObjectModelAccess()) {
            browser.getObjectModel().clearSuggestions();
        }
    }

    @Override
    public HtmlDialog.Builder createHtmlDialogBuilder() {
        // Builder and object getters return null when denied, so callers in script must be
        // prepared for null instead of an object.
        return checkObjectModelAccess() ? browser.getObjectModel().createHtmlDialogBuilder() : null;
    }

    @Override
    public HtmlPopup.Builder createHtmlPopupBuilder() {
        return checkObjectModelAccess() ? browser.getObjectModel().createHtmlPopupBuilder() : null;
    }

    @Override
    public BrowserInterface getBrowser() {
        return checkObjectModelAccess() ? browser.getObjectModel().getBrowser() : null;
    }

    @Override
    public ConfigurationInterface getConfiguration() {
        return checkObjectModelAccess() ? browser.getObjectModel().getConfiguration() : null;
    }

    @Override
    public ComponentInterface getCurrentComponent() {
        return checkObjectModelAccess() ? browser.getObjectModel().getCurrentComponent() : null;
    }

    @Override
    public String getCurrentLocale() {
        return checkObjectModelAccess() ? browser.getObjectModel().getCurrentLocale() : null;
    }

    @Override
    public String getCurrentOrientation() {
        return checkObjectModelAccess() ? browser.getObjectModel().getCurrentOrientation() : null;
    }

    @Override
    public String getDefaultLocale() {
        return checkObjectModelAccess() ? browser.getObjectModel().getDefaultLocale() : null;
    }

    @Override
    public String getDeviceBrand() {
        return checkObjectModelAccess() ? browser.getObjectModel().getDeviceBrand() : null;
    }

    @Override
    public String getSearchProviderJson() {
        return checkObjectModelAccess() ? browser.getObjectModel().getSearchProviderJson() : null;
    }

    @Override
    public String getSearchProviderNameByUrl(String url) {
        return checkObjectModelAccess() ? browser.getObjectModel().getSearchProviderNameByUrl(url) : null;
    }

    @Override
    public SkinInterface getSkin() {
        return checkObjectModelAccess() ? browser.getObjectModel().getSkin() : null;
    }

    @Override
    public String getSupportedLocales() {
        return checkObjectModelAccess() ? browser.getObjectModel().getSupportedLocales() : null;
    }

    @Override
    public URLUtil getUrlUtil() {
        return checkObjectModelAccess() ? browser.getObjectModel().getUrlUtil() : null;
    }

    @Override
    public boolean hasAdminRights() {
        // Flag queries answer false when denied, which cannot be told apart from a genuine false
        // from the object model.
        return checkObjectModelAccess() ? browser.getObjectModel().hasAdminRights() : false;
    }

    @Override
    public boolean hasPassword() {
        return checkObjectModelAccess() ? browser.getObjectModel().hasPassword() : false;
    }

    @Override
    public boolean hidesBottomBar() {
        return checkObjectModelAccess() ? browser.getObjectModel().hidesBottomBar() : false;
    }

    @Override
    public boolean hidesQuitButton() {
        return checkObjectModelAccess() ? browser.getObjectModel().hidesQuitButton() : false;
    }

    @Override
    public boolean isHardwareAccelerated() {
        return checkObjectModelAccess() ? browser.getObjectModel().isHardwareAccelerated() : false;
    }

    @Override
    public boolean isLiteVersion() {
        return checkObjectModelAccess() ? browser.getObjectModel().isLiteVersion() : false;
    }

    @Override
    public void logout() {
        if (checkObjectModelAccess()) {
            browser.getObjectModel().logout();
        }
    }

    @Override
    public void quit() {
        if (checkObjectModelAccess()) {
            browser.getObjectModel().quit();
        }
    }

    @Override
    public String getExternalStoragePath() {
        return checkObjectModelAccess() ? browser.getObjectModel().getExternalStoragePath() : null;
    }

    @Override
    public void sendNotification(String message) {
        if (checkObjectModelAccess()) {
            browser.getObjectModel().sendNotification(message);
        }
    }

    @Override
    public void setCurrentLocale(String locale) {
        if (checkObjectModelAccess()) {
            browser.getObjectModel().setCurrentLocale(locale);
        }
    }

    @Override
    public void showSuggestions(String text, String options, int position) {
        if (checkObjectModelAccess()) {
            browser.getObjectModel().showSuggestions(text, options, position);
        }
    }

    @Override
    public void showSuggestions(String text, String options, int left, int top, int width) {
        if (checkObjectModelAccess()) {
            browser.getObjectModel().showSuggestions(text, options, left, top, width);
        }
    }

    @Override
    public void invokeSiteRemoteRpc(String url, int id) {
        if (checkObjectModelAccess()) {
            browser.getObjectModel().invokeSiteRemoteRpc(url, id);
        }
    }

    @Override
    public String invokeHostRpc(String request) throws InterruptedException {
        // Only the forwarded call can throw InterruptedException here. An interrupt during the
        // access check is caught inside checkObjectModelAccess.
        return checkObjectModelAccess() ? browser.getObjectModel().invokeHostRpc(request) : null;
    }

    @Override
    public String invokeServiceRpc(String request) {
        return checkObjectModelAccess() ? browser.getObjectModel().invokeServiceRpc(request) : null;
    }

    @Override
    public String runProcess(String command, String arguments, String directory, String environment) {
        return checkObjectModelAccess() ? browser.getObjectModel().runProcess(command, arguments, directory, environment) : null;
    }

    @Override
    public int startProcess(String command, String arguments, String directory, String environment) {
        // A denied start returns -1, the only non-null, non-false denial value in this class.
        return checkObjectModelAccess() ? browser.getObjectModel().startProcess(command, arguments, directory, environment) : -1;
    }

    @Override
    public ILogfile getLogfile() {
        return checkObjectModelAccess() ? browser.getObjectModel().getLogfile() : null;
    }
}
