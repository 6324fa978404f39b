/*
 * Event carrying whether to delete storage content; the value is fixed at construction and read
 * through getDeleteSdCardContent.
 */
package com.lanraria.events;

import java.util.EventObject;

public class DeinstallEvent extends EventObject {

    private boolean deleteSdCardContent;

    public DeinstallEvent(Object source, boolean deleteSdCardContent) {
        super(source);
        this.deleteSdCardContent = deleteSdCardContent;
    }

    public boolean getDeleteSdCardContent() {
        return deleteSdCardContent;
    }
}
