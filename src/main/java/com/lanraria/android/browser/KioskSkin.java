/*
 * Drives the kiosk skin: two transparent WebViews, primary and secondary, that display a skin
 * component's pages through their own ObjectModel, which is bound to both the browser and this
 * skin. The constructor creates and configures both views, and loadSkin loads a component's page
 * or pages into them. Layout requests are turned into action objects run on the activity's UI
 * thread, fade requests become EventBus events, and dispose releases the views and object model.
 */
package com.lanraria.android.browser;

import android.content.res.Resources;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.lanraria.android.Component;
import com.lanraria.android.ResourceIds;
import com.lanraria.android.LanraRiaApplication;
import com.lanraria.android.events.EventBus;
import com.lanraria.android.objectmodel.SkinInterface;
import com.lanraria.android.objectmodel.core.ObjectModel;
import com.lanraria.android.preferences.LanraRiaPreferences;

public class KioskSkin implements SkinInterface
{
	Component component;
    KioskBrowser browser;
    LanraRiaApplication app;
    BrowserActivity activity;
    ObjectModel objectModel;
    WebView primaryWebView;
    WebView secondaryWebView;
    LanraRiaPreferences preferences;

    /**
     * Both views come from KioskBrowser.createWebView and so share the browser's base settings;
     * configureSkinView then replaces their zoom options and clients. The object model is attached
     * to both views before the browser and skin are set on it.
     */
    public KioskSkin(BrowserActivity activity, KioskBrowser browser)
    {
    	preferences = LanraRiaPreferences.getInstance(activity);
        this.browser = browser;
        
        primaryWebView = KioskBrowser.createWebView(activity);
        secondaryWebView = KioskBrowser.createWebView(activity);     
                
        this.activity = activity;
        this.app = (LanraRiaApplication)activity.getApplicationContext();

        objectModel = new ObjectModel(this.activity);
        objectModel.attach(primaryWebView, false);
        objectModel.attach(secondaryWebView, false);
        objectModel.setBrowser(browser);
        objectModel.setSkin(this);
        configureSkinView(primaryWebView);
        configureSkinView(secondaryWebView);

        secondaryWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
        primaryWebView.setLayerType(WebView.LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * Each field is nulled after release, so a second dispose call does nothing.
     */
    public void dispose()
    {
        if (objectModel != null)
        {
            objectModel.dispose();
            objectModel = null;
        }

        if (primaryWebView != null)
        {
            primaryWebView.destroy();
            primaryWebView = null;
        }

        if (secondaryWebView != null)
        {
            secondaryWebView.destroy();
            secondaryWebView = null;
        }
    }

    @Override
    public void fadeIn()
    {
        // The skin serves as both the event source and the stored skin reference.
        EventBus.post(new KioskSkin$SkinFadeInEvent(this, this));
    }

    @Override
    public void fadeOut()
    {
        EventBus.post(new KioskSkin$SkinFadeOutEvent(this, this));
    }

    public WebView getSecondaryWebView()
    {
        return secondaryWebView;
    }

    @Override
    public Resources.Theme getTheme()
    {
        return activity.getTheme();
    }

    public WebView getPrimaryWebView()
    {
        return primaryWebView;
    }

    /**
     * Gives each view its own KioskWebViewClient with setFilterEnabled(false), the app's initial
     * scale, a background color of 0 (fully transparent in Android's ARGB colors) and no scroll
     * bars. Zoom and the wide viewport are turned off.
     */
    @SuppressWarnings("deprecation")
    private void configureSkinView(WebView webView)
    {        
        WebSettings settings = webView.getSettings();
        settings.setDefaultZoom(WebSettings.ZoomDensity.MEDIUM);
        settings.setSupportZoom(false);
        settings.setUseWideViewPort(false);        
                        
        KioskWebViewClient webViewClient = new KioskWebViewClient(activity, browser);
        webViewClient.setFilterEnabled(false);
        webView.setInitialScale(LanraRiaApplication.getInitialScale(activity));
        webView.setBackgroundColor(0);
        webView.setWebChromeClient(new WebChromeClientBase());
        webView.setWebViewClient(webViewClient);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);        
    }

    @Override
    public void setHeight(int height)
    {
        // Each layout setter posts an action to the activity's UI thread, so it may return before
        // the change is applied.
        activity.runOnUiThread(new SetHeightAction(this, height));    
    }
    
    @Override
    public void setSecondaryHeight(final int height)
    {                  
        activity.runOnUiThread(new SetSecondaryHeightAction(this, height));    
    }

    @Override
    public void setBrowserMargins(final int top, final int right, final int bottom,
            final int left)
    {
        activity.runOnUiThread(new SetBrowserMarginsAction(this, top, right, bottom, left));
    }

    @Override
    public void setSecondarySkinDimensions(final int primaryTop,
            final int primaryHeight, final int primaryWidth,
            final int primaryLeft, final int secondaryTop,
            final int secondaryHeight, final int secondaryWidth)
    {
        activity.runOnUiThread(new SetSecondarySkinDimensionsAction(this, primaryTop, primaryHeight, primaryWidth, primaryLeft, secondaryTop, secondaryHeight, secondaryWidth));
    }

    void loadSkin(String skinName) 
    {
    	// Reloads only when the requested name differs case-insensitively from the current
    	// component's name, so repeated calls for the same skin keep the loaded pages.
    	if (component == null || component.getName().compareToIgnoreCase(skinName) != 0)
    	{
    		// Falls back to the default skin component. The object model's resources are cleared
    		// before the new component is set.
    		component = app.getComponentManager().getComponent(skinName, "assets_skins_default");
    		
    		objectModel.clearResources();
            objectModel.setComponent(component);
            
            primaryWebView.loadUrl(component.getUrl());

            if (component.hasSecondaryUrl())
            	secondaryWebView.loadUrl(component.getSecondaryUrl());
            else
            	secondaryWebView.loadUrl("about:blank");
    	}        
    }

    @Override
    public boolean shouldShowQuitButton() {
        // The preference hides the button, so the result is its negation.
        return !preferences.getBoolean(ResourceIds.setting_hide_quit_button);
    }

	public void setScreensaver(ScreensaverController screensaver) 
	{
        objectModel.setScreensaver(screensaver);		
	}
}
