/*
 * Event that KioskBrowser.onUrlBlocked posts when a navigation fails the filter's navigable check.
 * It is named "UrlBlocked" and passes the refused URL as its only parameter.
 */
package com.lanraria.android.browser;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class KioskBrowser$UrlBlockedEvent extends JavaScriptEventObject
{
    final KioskBrowser browser;    
    String url;
    
    public KioskBrowser$UrlBlockedEvent(KioskBrowser browser, String url)
    {
        super(browser);
        this.browser = browser;
        this.url = url;
    }
    
    @Override
    public String getName()
    {
        return "UrlBlocked";
    }

    @Override
    public List<Object> getParams()
    {
        List<Object> params = new ArrayList<Object>(1);
        // The URL is passed exactly as load received it.
        params.add(url);
        return params;
    }
}
