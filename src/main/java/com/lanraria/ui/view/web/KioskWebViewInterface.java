/*
 * Declares what a kiosk web view offers its controller: lockdown and removal, filter settings held
 * as UrlRule lists, category sets and mechanism arrays, a popup mode, navigation with history, and
 * listener registration. Each registered listener is keyed by a callback handle and a context id.
 */
package com.lanraria.ui.view.web;

import com.lanraria.browser.urlfilter.UrlRule;
import com.lanraria.objectmodel.core.ObjectModel;

import java.io.IOException;
import java.util.List;
import java.util.Set;

/**
 * KioskWebViewInterface defines the kiosk specific operations of a web view.
 */
public interface KioskWebViewInterface {
    void lockdown();
    void releaseLockdown();
    void remove();

    void setUrl(String url);
    /**
     * Reading and writing the content filter categories may throw IOException; no other member
     * here declares a checked exception.
     */
    void setContentFilterCategories(Set<String> contentFilterCategories) throws IOException;
    Set<String> getContentFilterCategories() throws IOException;
    void setContentFilterMechanisms(String[] contentFilterMechanisms);

    String[] getContentFilterMechanisms();

    /**
     * The certificate, URL and script filters each come as a pair of a getter and a setter over a
     * list of UrlRule.
     */
    void setCertificateWhitelist(List<UrlRule> certificateWhitelist);
    List<UrlRule> getCertificateWhitelist();
    void setUrlFilter(List<UrlRule> urlFilter);
    List<UrlRule> getUrlFilter();
    void setScriptFilter(List<UrlRule> scriptFilter);
    List<UrlRule> getScriptFilter();
    void setFilterExternalResources(boolean filterExternalResources);

    boolean getFilterExternalResources();
    /**
     * The popup handling mode is a plain int; its values are not named in this interface.
     */
    void setPopupHandlingMode(int popupHandlingMode);
    int getPopupHandlingMode();

    /**
     * Every register method has a matching unregister method that takes the same handle and
     * context id pair.
     */
    void registerConfirmListener(int callbackHandle,int contextId);
    void registerErrorListener(int callbackHandle, int contextId);

    void registerHideCustomViewListener(int callbackHandle, int contextId);
    void registerPageBlockedListener(int callbackHandle, int contextId);
    void registerPageFinishedListener(int callbackHandle, int contextId);
    void registerPageProgressListener(int callbackHandle, int contextId);
    void registerPageSecurityChangedListener(int callbackHandle, int contextId);
    void registerPageStartedListener(int callbackHandle, int contextId);
    void registerPopupViewCreatedListener(int callbackHandle, int contextId);
    void registerShowCustomViewListener(int callbackHandle, int contextId);

    void unregisterConfirmListener(int callbackHandle, int contextId);
    void registerDownloadStartListener(int callbackHandle, int contextId);
    void unregisterDownloadStartListener(int callbackHandle, int contextId);
    void unregisterErrorListener(int callbackHandle, int contextId);
    void unregisterHideCustomViewListener(int callbackHandle, int contextId);
    void unregisterPageBlockedListener(int callbackHandle, int contextId);
    void unregisterPageFinishedListener(int callbackHandle, int contextId);
    void unregisterPageProgressListener(int callbackHandle, int contextId);
    void unregisterPageSecurityChangedListener(int callbackHandle, int contextId);
    void unregisterPageStartedListener(int callbackHandle, int contextId);
    void unregisterPopupViewCreatedListener(int callbackHandle, int contextId);
    void unregisterShowCustomViewListener(int callbackHandle, int contextId);

    /**
     * Takes a list of ObjectModelListener entries, which store exactly the handle and context id
     * pair passed here.
     */
    ObjectModelListener findObjectModelListener(List<ObjectModelListener> list,
                                                int callbackHandle, int contextID);

    boolean isPageLoaded();
    String getLastPageStartedUrl();

    /**
     * navigate also receives whether a user click caused the navigation.
     */
    void navigate(String url, boolean isUserClick);
    String guessUrl(String url);

    boolean isUrlAccessAllowed(String url, boolean isNavigation);
    void deletePrivateData(boolean state,boolean searchTerms,boolean cookies);

    boolean isScriptingAllowed(String url);
    /**
     * The callback's only method is pong, with no arguments.
     */
    void ping(PingCallback callback);
    ObjectModel getObjectModel();
    int print(String emailAddress);

    /**
     * Each direction of history movement comes with its own can-check.
     */
    void goForward();
    void goBack();

    boolean canGoForward();
    boolean canGoBack();
}
