/*
 * Event named DialogResult carrying the dialog's id and its result string, for posting on the
 * event bus.
 */
package com.lanraria.android.ui;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Event carrying the result of an HtmlDialog.
 */
public class HtmlDialog$HtmlDialogResultEvent extends JavaScriptEventObject {
    final HtmlDialog dialog;
    String result;

    public HtmlDialog$HtmlDialogResultEvent(HtmlDialog dialog, String result) {
        super(dialog);
        this.dialog = dialog;
        this.result = result;
    }

    public String getName() {
        return "DialogResult";
    }

    /**
     * The list holds two entries, id then result. The initial capacity of 1 only sizes the backing
     * array, and the list grows for the second entry.
     */
    public List<Object> getParams() {
        List<Object> list = new ArrayList(1);
        list.add(this.dialog.getId());
        list.add(this.result);
        return list;
    }
}
