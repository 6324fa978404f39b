/*
 * Event named PopupMessage carrying the sending popup's id then the message text, for posting on
 * the event bus.
 */
package com.lanraria.android.ui;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Event carrying a message sent from an HtmlPopup.
 */
public class HtmlPopup$HtmlPopupMessageEvent extends JavaScriptEventObject {
    final HtmlPopup popup;
    String message;

    public HtmlPopup$HtmlPopupMessageEvent(HtmlPopup popup, String message) {
        super(popup);
        this.popup = popup;
        this.message = message;
    }

    public String getName() {
        return "PopupMessage";
    }

    /**
     * The list holds two entries, id then message, even though it is created with capacity 1.
     */
    public List<Object> getParams() {
        List<Object> p = new ArrayList(1);
        p.add(this.popup.getId());
        p.add(this.message);
        return p;
    }
}
