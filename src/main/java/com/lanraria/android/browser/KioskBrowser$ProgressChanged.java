/*
 * Wraps a page-load progress value as a JavaScript-facing event named "ProgressChanged".
 * KioskBrowser.onProgressChanged posts it on the EventBus for every progress update the chrome
 * client reports.
 */
package com.lanraria.android.browser;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

// ***************** Javascript API Strukturen
public class KioskBrowser$ProgressChanged extends JavaScriptEventObject
{
    final KioskBrowser browser;    
    int progress;        
    
    public KioskBrowser$ProgressChanged(KioskBrowser browser, int progress)
    {
        super(browser);
        this.browser = browser;
        this.progress = progress;
    }
    
    @Override
    public String getName()
    {
        return "ProgressChanged";
    }

    @Override
    public List<Object> getParams()
    {
        // The list holds exactly one element, the progress boxed as an Integer, because the event
        // passes a single argument.
        List<Object> params = new ArrayList<Object>(1);
        params.add(progress);
        return params;
    }    
}
