/*
 * Wraps a screen orientation string as an event named OrientationChanged whose only parameter is
 * that string. The activity that posts it is also kept as the event source.
 */
package com.lanraria.android.browser;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class BrowserActivity$OrientationChangedEvent extends JavaScriptEventObject {
    private String orientation;
    final BrowserActivity activity;

    public BrowserActivity$OrientationChangedEvent(BrowserActivity activity, String orientation) {
        super(activity);
        this.activity = activity;
        this.orientation = orientation;

    }

    @Override
    public String getName() {
        return "OrientationChanged";
    }

    @Override
    public List<Object> getParams() {
        List<Object> params = new ArrayList<Object>(1);
        params.add(this.orientation);
        return params;
    }
}
