/*
 * Event named PopupResult carrying the popup's id and its result string, for posting on the event
 * bus.
 */
package com.lanraria.android.ui;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Event carrying the result of an HtmlPopup.
 */
public class HtmlPopup$HtmlPopupResultEvent extends JavaScriptEventObject {
    final HtmlPopup popup;
    String result;

    public HtmlPopup$HtmlPopupResultEvent(HtmlPopup popup, String result) {
        super(popup);
        this.popup = popup;
        this.result = result;
    }

    public String getName() {
        return "PopupResult";
    }

    /**
     * The list holds two entries, id then result; the list grows past its initial capacity of 1.
     */
    public List<Object> getParams() {
        List<Object> list = new ArrayList(1);
        list.add(this.popup.getId());
        list.add(this.result);
        return list;
    }
}
