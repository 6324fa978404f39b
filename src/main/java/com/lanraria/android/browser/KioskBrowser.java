/*
 * Hosts one WebView inside a FrameLayout and serves as the kiosk's BrowserInterface. Every
 * navigation request is checked against a UrlFilter and then posted to the UI thread, while back
 * and forward skip history entries that the filter or SiteCoach would now reject. loadPreferences
 * has to run first, because it sets homeUrl, the filter and SiteCoach; createWebView reads those
 * choices, wipes all stored browsing data and builds a fresh WebView with new clients. Navigation,
 * progress and blocked URLs are reported as EventBus events, and a static counter shared by all
 * instances tracks when the user stops being idle.
 */
package com.lanraria.android.browser;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebBackForwardList;
import android.webkit.WebHistoryItem;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewDatabase;
import android.widget.FrameLayout;

import com.lanraria.android.Component;
import com.lanraria.android.ComponentHost;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.events.AppEvent;
import com.lanraria.android.events.AppEventType;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.objectmodel.BrowserInterface;
import com.lanraria.android.objectmodel.core.ObjectModel;
import com.lanraria.android.preferences.LanraRiaPreferences;
import com.lanraria.android.sitecoach.Classification;
import com.lanraria.android.sitecoach.SiteCoach;
import com.lanraria.android.util.LogTags;
import com.lanraria.android.util.Log;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class KioskBrowser extends FrameLayout implements BrowserInterface
{    
    /**
     * Replaced on each createWebView call and null before the first one, so navigation checks test
     * it for null.
     */
    KioskWebViewClientUi client;
    KioskWebChromeClientUi chromeClient;
    Component component;
    UrlFilter filter;
    String homeUrl;        
	ObjectModel objectModel;
    ScreensaverController screensaverController;
    SiteCoach siteCoach;
    String startPage;
    WebSettings settings;
    WebView webView;
    LoadTask loadTask;
    /**
     * Both containers must be set through setCustomViewContainers before createWebView, because
     * the chrome client copies them when it is constructed.
     */
    ViewGroup customViewHolder;
    ViewGroup customViewContainer;
    boolean desktopUserAgent = false;
    boolean filterExternalResources = true;
    boolean privateBrowsing = true;
    
    /**
     * Static, so every KioskBrowser shares it: 0 after resetIdle, -1 after suspendIdle, otherwise
     * the number of navigations since the last reset.
     */
    private static Integer idleCounter = 0;
    
    // temporary filter rules
    ScriptUrlFilter tempRule = null;
    /**
     * Records which entries in the filter's rule list were inserted temporarily, so
     * removeTemporaryRules removes exactly those and leaves the configured rules in place.
     */
    List<ScriptUrlFilter> temporaryRules = Collections.synchronizedList(new ArrayList<ScriptUrlFilter>());
    
    // //////////////////////////
    // Methods
    
    public KioskBrowser(Context context) 
    {
        super(context);
        init();
    }
    
    public KioskBrowser(Context context, AttributeSet attrs)
    {
        super(context, attrs);        
        init();
    }
    
    public KioskBrowser(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        init();
    }
    
    /**
     * Every constructor ends here, so the object model exists and points back at this browser
     * before createWebView attaches a WebView to it.
     */
    private void init()
    {
        objectModel = new ObjectModel(getContext());
        objectModel.setBrowser(this);
    }
    
    public synchronized void addTemporaryRule(ScriptUrlFilter rule)
    {
        // Index 0 puts the rule at the front of the filter's list. The filter must already exist,
        // so loadPreferences has to have run.
        filter.getRules().add(0, rule);
        temporaryRules.add(rule);
    }
    
    /**
     * Returns the number of steps from the current entry to the nearest entry in the given
     * direction that isUrlAllowedWithCoach accepts. The result is negative for back, positive for
     * forward, and 0 when no such entry exists or there is no WebView. Example: at index 3, with
     * entry 2 rejected and entry 1 accepted, going back tries i=2 with offset -1 and then i=1 with
     * offset -2, so it returns -2.
     */
    private int findHistoryOffset(boolean back)
    {
        if (webView == null)
            return 0;
        
        WebBackForwardList webList = webView.copyBackForwardList();
        
        int inc = back ? -1 : 1;
        int offset = inc;
        int current = webList.getCurrentIndex();
        // Gives up when there is no current entry or the first step would leave the list, such as
        // going back from index 0 or forward from the last index.
        if (current == -1 || current + inc > webList.getSize() - 1 ||
                current + inc < 0)
            return 0;
        
        // i and offset move together, so offset always equals i minus current.
        for (int i = current + inc; i >= 0; i += inc, offset += inc)
        {
            WebHistoryItem item = webList.getItemAtIndex(i);
            // A missing entry ends the search with 0, which canGoBack and canGoForward read as no
            // target.
            if (item == null)
                return 0;
            
            // skip entries that are blocked by the filter or SiteCoach
            if (isUrlAllowedWithCoach(item.getUrl()))
                return offset;
        }
        
        return 0;
    }

    @Override
    public boolean canGoBack() 
    {
        // While the client blocks navigation, both directions report false whatever the history
        // contains.
        if (client != null && client.isNavigationBlocked())
            return false;
        
        return findHistoryOffset(true) < 0;
    }

    @Override
    public boolean canGoForward() 
    {
        if (client != null && client.isNavigationBlocked())
            return false;
        
        return findHistoryOffset(false) > 0;
    }

    protected void onNavigated(String url)
    {
        synchronized (idleCounter)
        {
            // a counter of -1 means idle tracking is suspended
            if (idleCounter != -1)
            {
                // the second navigation after a reset ends the idle state
                Integer oldIdleCounter = idleCounter++;
                // Post-increment example: resetIdle sets the counter to 0, the first navigation
                // raises it to 1 with no events, and the second navigation sees the old value 1,
                // posts both resumed events and resets the screensaver. Later navigations keep
                // counting past 1 without posting again.
                if (oldIdleCounter == 1)
                {
                    EventBus.post(new AppEvent(AppEventType.UserIdleResumed, "Android"));
                    EventBus.post(new AppEvent(AppEventType.AppIdleResumed, "LanraRia Android"));

                    if (screensaverController != null)
                    {
                        screensaverController.reset();
                    }
                }
            }
        }

        Log.i(LogTags.TAG, 1004, String.format("Navigation: %s", url));
        EventBus.post(new KioskBrowser$UrlChangedEvent(this, url));
    }
    
    public static void resetIdle()
    {
        synchronized (idleCounter)
        {
            // Starts a new idle cycle, so two more navigations are needed before the resumed
            // events fire again.
            idleCounter = 0;
        }
    }

    public static void suspendIdle()
    {
        synchronized (idleCounter)
        {
            // Holding the counter at -1 makes onNavigated skip counting until resetIdle runs.
            idleCounter = -1;
        }
    }

    public void clearViews()
    {
        removeAllViews();
    }

    /**
     * Replaces any existing WebView. clearData first wipes and destroys the old one and empties
     * the process-wide WebView stores, so each new WebView starts with no cookies, cache or saved
     * credentials.
     */
    public void createWebView()
    {
        Context context = getContext();
        LanraRiaPreferences sp = LanraRiaPreferences.getInstance(context);

        clearData();
        
        webView = createWebView(context);
        settings = webView.getSettings();        
        
        // One zoom preference controls both the built-in zoom controls and the wide viewport.
        boolean zoom = sp.getBoolean(ResourceIds.setting_zoom_activated);
        settings.setBuiltInZoomControls(zoom);
        settings.setUseWideViewPort(zoom);
                
        if (siteCoach != null)
        {
            //delete cached content
            siteCoach.clearCache();
            // The bridge is exposed to page scripts under the name sitecoach only when SiteCoach
            // content filtering is enabled.
            if (siteCoach.isContentFilterEnabled())
            {
                //add content filter bridge
                webView.addJavascriptInterface(new SiteCoachBridge(this), "sitecoach");
            }
        }

        if (desktopUserAgent)
            settings.setUserAgent(1);

        // Both clients are rebuilt along with the WebView, and the chrome client captures the
        // custom view containers as they are at this moment.
        client = new KioskWebViewClientUi(context, this);
        chromeClient = new KioskWebChromeClientUi(context, this, customViewHolder, customViewContainer);
        
        webView.setWebViewClient(client);
        webView.setDownloadListener(new DownloadHandler(context, this));
        webView.setWebChromeClient(chromeClient);
        
        // clearData detached the previous WebView from this same object model, so only the new
        // view stays attached.
        objectModel.attach(webView, true);
        
        // Removes any leftover child so that the browser holds just this WebView.
        removeAllViews();
        addView(webView);
    }

    /*
     * Konfiguration des Browsers nur an einer Stelle
    */
    public static void configureWebView(WebView webView, Context context)
    {
        // KioskBrowser and KioskSkin both reach this through createWebView, so every WebView in
        // the app starts with these base settings and each caller then overrides zoom, viewport
        // and clients.
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        webView.requestFocusFromTouch();
        
        //set web settings
        WebSettings settings = webView.getSettings();
        
        // required settings
        settings.setJavaScriptEnabled(true);
        settings.setLoadWithOverviewMode(true);
        // hide zoom controls, we use only touch controls
        settings.setDisplayZoomControls(false);
        // disable password storage
        settings.setSavePassword(false);
        settings.setSaveFormData(false);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccess(true);
        // do not let JavaScript open windows automatically
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        // enable plugins
        settings.setPluginState(WebSettings.PluginState.ON);
        // disable onCreateWindow calls
        settings.setSupportMultipleWindows(false);
        // disable text reflow
        settings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NORMAL);
        
        settings.setAppCacheEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);
        // The database path is built from the package name inside the app's private data
        // directory.
        settings.setDatabasePath("/data/data/" + context.getPackageName() + "/databases/");
    }

    /**
     * Static so that KioskSkin can build its skin views with the same configuration without
     * needing a KioskBrowser instance.
     */
    public static KioskWebView createWebView(Context context)
    {
        KioskWebView webView = new KioskWebView(context);       
        configureWebView(webView, context);
        return webView;
    }
    
    /**
     * Final teardown: cancels any load task, wipes browsing data and destroys the WebView, closes
     * SiteCoach, and disposes the object model, which is not recreated afterwards.
     */
    public void dispose() 
    {    
        if (loadTask != null)
            loadTask.cancel(true);
        
        clearData();
        
        if (siteCoach != null)
            siteCoach.close();
        
        objectModel.dispose();
    }
    
    /**
     * Clears the current WebView's own state and destroys it, then empties the process-wide
     * WebView stores: HTML5 storage, cookies, geolocation grants, saved passwords and form data.
     * These stores are shared by every WebView in the app, including the skin views.
     */
    private void clearData() 
    {
        if (webView != null)
        {
            // clear data for WebView
            webView.clearFormData();
            
            try
            {
                webView.clearHistory();                
            } 
            catch (NullPointerException npe)
            {
                // clearHistory may throw a NullPointerException
            }
            
            webView.clearCache(true);
            webView.clearSslPreferences();
            // Detaching before destroy removes the object model's link to this WebView.
            objectModel.detach(webView);
            webView.clearMatches();
            removeAllViews();
            webView.destroy();
        }

        if (client != null && webView != null)
        {
            // overwrite stored HTTP auth credentials
            for (HttpAuthCredential cred : client.getPageState())
            {
                webView.setHttpAuthUsernamePassword(
                        cred.getHost(), cred.getRealm(), "anonymous", "");
            }
        }
        
        // Empties the client's maps; getHistory reads hasError(), so the history is empty
        // afterwards.
        if (client != null)
        {
            client.hasError().clear();
            client.getPageState().clear();
        }
        
        // remove html5 storage
        WebStorage.getInstance().deleteAllData();
        // remove cookies
        CookieManager.getInstance().removeAllCookie();
        // remove geolocation permissions
        GeolocationPermissions.getInstance().clearAll();
        // remove form data and http auth
        WebViewDatabase wvd = WebViewDatabase.getInstance(getContext());
        wvd.clearHttpAuthUsernamePassword();
        wvd.clearUsernamePassword();
        wvd.clearFormData();
        
        // remove references
        webView = null;
    }
    
    public KioskWebViewClientUi getClient() 
    {
        return client;
    }
    
    public UrlFilter getFilter()
    {
        return filter;
    }
    
    public boolean getFilterExternalResources()
    {
        return filterExternalResources;
    }

    /**
     * Entries come from the client's hasError() map, and getHistoryJson treats each key as a URL
     * and each value as a title. The client must exist, so createWebView has to have run.
     */
    public Iterable<Map.Entry<String, String>> getHistory()
    {
        return client.hasError().entrySet();
    }

    /**
     * Builds a JSON array of at most maxLast url/title objects in the map's iteration order; a
     * maxLast of 0 or less yields an empty array. Example: with maxLast 2 and five entries, i=0
     * and i=1 are added, and the third check, 2>=2, breaks the loop.
     */
    @Override
    public String getHistoryJson(int maxLast)
    {
        JSONArray arr = new JSONArray();
                      
        int i = 0;
        for (Map.Entry<String, String> item : getHistory())
        {
            if (i++ >= maxLast)
                break;
            
            JSONObject obj = new JSONObject();            
            try 
            {
                obj.put("url", item.getKey());
                obj.put("title", item.getValue());
                arr.put(obj);
            } 
            catch (JSONException e) 
            {
                // A failed put drops that entry but still counts toward maxLast, because i was
                // already incremented.
                Log.e(LogTags.TAG, 0, e.getMessage(), e);
            }            
        }
        
        return arr.toString();
    }

    public ObjectModel getObjectModel() 
    {
        return objectModel;
    }
    
    /**
     * Falls back to homeUrl when there is no WebView, for example after clearData, or when the
     * current page has no URL yet.
     */
    @Override
    public String getUrl() 
    {
        return (webView == null || webView.getUrl() == null) ? 
                homeUrl : webView.getUrl();
    }
        
    public WebView getWebview() 
    {
        return webView;
    }

    /**
     * isUrlAllowed and isUrlNavigable read two separate verdicts from the same filter check; the
     * navigation paths in this class use only the navigable one.
     */
    public boolean isUrlAllowed(String url)
    {
        return filter.check(url).isAllowed();
    }
    public boolean isUrlNavigable(String url)
    {
        return filter.check(url).isNavigable();
    }
    /**
     * SiteCoach can only narrow the filter's verdict: a null classification leaves a navigable URL
     * allowed, and a non-allowed classification blocks it.
     */
    public boolean isUrlAllowedWithCoach(String url)
    {
        boolean allowed = isUrlNavigable(url);
        if (allowed && siteCoach != null)
        {
            Classification classification = siteCoach.getUrlClassification(url);
            if (classification != null && !classification.isAllowed())
                allowed = false;
        }
        
        return allowed;
    }

    private void loadUrlOnUiThread(String url)
    {
        if (webView == null)
            return;
        
        // Posting to the WebView's queue makes the load run on the UI thread, whichever thread
        // called navigate. Without a WebView the request is silently dropped.
        webView.post(new NavigateAction(this, url));
    }
    
    @Override
    public void navigate(String url)
    {
        load(url, false);
    }
    
    public void load(String url, boolean interactsensor) 
    {
        // Replaces all temporary rules with one built from the URL's authority, then re-enters
        // through navigate, which means load with false. That way the new rule is already in the
        // filter when the navigable check runs.
        if (interactsensor)
        {
            Uri uri = Uri.parse(url);
            
            removeTemporaryRules();
            tempRule = new ScriptUrlFilter(getContext(), "*", uri.getAuthority(), "*", true, false);
            addTemporaryRule(tempRule);
            navigate(url);
            return;
        }
        
        // about: URLs are dropped without a log entry or a blocked event.
        if (url.startsWith("about:"))
            return;

        // Only the filter is consulted here; this method never asks SiteCoach.
        if (isUrlNavigable(url))
        {
            loadUrlOnUiThread(url);
        }
        else 
        {
            Log.i(LogTags.TAG, 0, 
                    String.format("According to the surf area rules the navigation to %s was canceled.", url));
            
            onUrlBlocked(url);
        }
    }
    
    @Override
    public void goBack() 
    {
        if (webView == null)
            return;
        
        // The move is posted as an action so that it runs on the UI thread.
        webView.post(new BackAction(this));
    }
    
    @Override
    public void goForward() 
    {
        if (webView == null)
            return;
        
        webView.post(new ForwardAction(this));
    }
    
    @Override
    public void goHome() 
    {
    	// Clears the WebView's back/forward list and sets the client's URL-change operations to 2
    	// before homeUrl is loaded through the normal filter check.
    	if (webView != null)
    		webView.clearHistory();
    	    	
    	if (client != null)
    	    client.setUrlChangeOperations(2);
    	
        load(homeUrl, false);
    }
    
    /**
     * The order matters: resolveStartPage sets homeUrl, which setupFilter then passes to the
     * filter, so the filter is built last.
     */
    public void loadPreferences() 
    {
        LanraRiaPreferences sp = LanraRiaPreferences.getInstance(getContext());
        startPage = sp.getString(ResourceIds.setting_startpage);
        desktopUserAgent = sp.getBoolean(ResourceIds.setting_desktop_user_agent);
        privateBrowsing = sp.getBoolean(ResourceIds.setting_private_browsing);
        filterExternalResources = sp.getBoolean(ResourceIds.setting_url_filter_external_resources);

        try
        {
            // If SiteCoach is disabled or its constructor throws IOException, siteCoach keeps its
            // previous value; when that value is null, the coach checks are skipped.
            boolean sitecoachEnabled = sp.getBoolean(ResourceIds.setting_sitecoach_enabled);
            if (sitecoachEnabled)
                siteCoach = new SiteCoach(getContext());
        }
        catch (IOException e)
        {
            // ignore
        }

        resolveStartPage();
        setupFilter(sp);
    }

    /**
     * Looks up the configured start page component, falling back to the custom start page, then
     * chooses homeUrl by case-insensitive name. The custom component uses its configured url
     * setting with a built-in default, the welcome component uses a fixed address, and any other
     * component supplies its own URL and also becomes the object model's component.
     */
    private void resolveStartPage()
    {
        component = ((LanraRiaApplication)getContext().getApplicationContext()).getComponentManager().
                getComponent(startPage, "assets_startpages_custom");
        if (component.getName().compareToIgnoreCase("assets_startpages_custom") == 0)
        {
            ComponentHost host = new ComponentHost(getContext(), component);
            homeUrl = host.getConfiguration().getString("url", "http://www.vendor.example/");
        }
        else if (component.getName().compareToIgnoreCase("assets_startpages_welcome") == 0)
        {
        	homeUrl = "http://www.vendor.example/Link/AndroidIdle";
        }
        else
        {
            objectModel.setComponent(component);
            homeUrl = component.getUrl();
        }
    }

    private void setupFilter(LanraRiaPreferences sp)
    {
        // The block-unknown preference is negated before it is passed as the third constructor
        // argument.
        filter = new UrlFilter(getContext(),
                sp.getString(ResourceIds.setting_url_filter_rules), 
                !sp.getBoolean(ResourceIds.setting_url_filter_block_unknown));
        
        //make sure startpage is allowed
        filter.allowUrl(homeUrl, true, true);
    }

    public void onProgressChanged(int progress)
    {
        // KioskWebChromeClientUi calls this on each progress update and it is forwarded to
        // listeners as a ProgressChanged event.
        EventBus.post(new KioskBrowser$ProgressChanged(this, progress));
    }
    
    protected void onUrlBlocked(String url)
    {
        // Called from load when the filter rejects a URL.
        EventBus.post(new KioskBrowser$UrlBlockedEvent(this, url));
    }

    @Override
    public void reload() 
    {
        if (webView != null)
            webView.reload();
    }

    public void setCustomViewContainers(ViewGroup holder, ViewGroup container)
    {
        customViewHolder = holder;
        customViewContainer = container;
    }

    public void setFilter(UrlFilter filter)
    {
        this.filter = filter;
    }
    
    public void setScreensaverController(ScreensaverController screensaverController)
    {
        this.screensaverController = screensaverController;
        // The object model also receives the controller, and onNavigated resets it when the idle
        // state ends.
        this.objectModel.setScreensaver(screensaverController);
    }

    @Override
    public void stop()
    {
        if (webView != null)
            webView.stopLoading();
    }
    
    /**
     * Synchronized on this browser, like addTemporaryRule, so a rule cannot be added between the
     * removal from the filter and the clearing of the list.
     */
    public synchronized void removeTemporaryRules()
    {
        if (temporaryRules.size() > 0)
        {
            filter.getRules().removeAll(temporaryRules);
            temporaryRules.clear();
        }
    }

    /**
     * chromeClient exists only after createWebView, and both methods delegate to it.
     */
    public void hideCustomView() {
		chromeClient.onHideCustomView(); 
		
	}
    
    public boolean isCustomViewShown() {
    	return chromeClient.isCustomViewShown(); 
    	
    }
}
