/*
 * Event named DialogMessage whose parameters are the sending dialog's id followed by the message
 * text, for posting on the event bus.
 */
package com.lanraria.android.ui;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Event carrying a message sent from an HtmlDialog.
 */
public class HtmlDialog$HtmlDialogMessageEvent extends JavaScriptEventObject {
    final HtmlDialog dialog;
    String message;

    public HtmlDialog$HtmlDialogMessageEvent(HtmlDialog dialog, String message) {
        super(dialog);
        this.dialog = dialog;
        this.message = message;
    }

    public String getName() {
        return "DialogMessage";
    }

    /**
     * The list always has two entries, id then message. A null message is still added as an entry.
     */
    public List<Object> getParams() {
        List<Object> p = new ArrayList(2);
        p.add(this.dialog.getId());
        p.add(this.message);
        return p;
    }
}
