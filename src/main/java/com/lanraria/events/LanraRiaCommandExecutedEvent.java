package com.lanraria.events;

import android.os.Bundle;

import java.util.EventObject;

/**
 * Same fields as LanraRiaCommandEvent, readable only within this package.
 */
public class LanraRiaCommandExecutedEvent extends EventObject {
    String command;
    Bundle params;

    public LanraRiaCommandExecutedEvent(Object source, String command, Bundle params) {
        super(source);

        this.command = command;
        this.params = params;
    }
}
