/*
 * Host object model contract covering browser, component, skin, configuration, log, locales,
 * account flags, process launching, suggestions, search providers, notifications, popup and dialog
 * builders, and RPC entry points.
 */
package com.lanraria.android.objectmodel;

import android.webkit.URLUtil;

import com.lanraria.android.ui.HtmlDialog;
import com.lanraria.android.ui.HtmlPopup;

public interface JavaScriptInterface
{
	BrowserInterface getBrowser();
    URLUtil getUrlUtil();
    String getDeviceBrand();
    String getCurrentOrientation();
    ComponentInterface getCurrentComponent();

    String getCurrentLocale();
    void setCurrentLocale(String value);
    String getDefaultLocale();
    String getSupportedLocales(); 

    SkinInterface getSkin();      
    ConfigurationInterface getConfiguration();      
    ILogfile getLogfile();

	boolean hasAdminRights();	
	void logout();
	boolean hasPassword();
	boolean hidesQuitButton();
	boolean hidesBottomBar();

	String getExternalStoragePath();
	String runProcess(String packageName, String className, String action, String parameter);
	int startProcess(String packageName, String className, String action, String parameter);

    void showSuggestions(String id, String data, int stringResourceIdMinChars);
    void showSuggestions(String id, String data, int isTicked, int stringResourceIdMin, int stringResMaxChars);
    void clearSuggestions();
    
    String getSearchProviderNameByUrl(String url);
    String getSearchProviderJson();

    void sendNotification(String notification);    
    void quit();

    /**
     * The site RPC takes a message id and returns nothing, so its result must come back
     * separately; the service RPC returns its result directly.
     */
    void invokeSiteRemoteRpc(String jsonString, int msgId);
    String invokeServiceRpc(String jsonString);
    /**
     * The host RPC returns its result directly and can throw InterruptedException, so
     * implementations may block while waiting.
     */
    String invokeHostRpc(String jsonString) throws InterruptedException;
    
    HtmlPopup.Builder createHtmlPopupBuilder();
    HtmlDialog.Builder createHtmlDialogBuilder();
    
    boolean isLiteVersion();
    boolean isHardwareAccelerated();
}
