/*
 * Event carrying a command string and a Bundle of parameters, both set at construction and
 * returned exactly as stored.
 */
package com.lanraria.events;

import android.os.Bundle;

import java.util.EventObject;

public class LanraRiaCommandEvent extends EventObject {
    String command;
    Bundle params;

    public LanraRiaCommandEvent(Object source, String command, Bundle params) {
        super(source);

        this.command = command;
        this.params = params;
    }

    public String getCommand() {
        return this.command;
    }

    public Bundle getParams() {
        return this.params;
    }
}
