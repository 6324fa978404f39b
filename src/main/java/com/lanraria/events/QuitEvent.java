/*
 * Event carrying the showEscDialog flag, fixed at construction and read through getShowEscDialog.
 */
package com.lanraria.events;

import java.util.EventObject;

public class QuitEvent extends EventObject {
    private boolean showEscDialog;

    public QuitEvent(Object source, boolean showEscDialog) {
        super(source);

        this.showEscDialog = showEscDialog;
    }

    public boolean getShowEscDialog() {
        return showEscDialog;
    }
}
