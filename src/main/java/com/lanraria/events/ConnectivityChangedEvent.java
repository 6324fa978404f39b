/*
 * Event with a public, mutable connected flag, which stays false until the poster sets it after
 * construction.
 */
package com.lanraria.events;

import java.util.EventObject;

public class ConnectivityChangedEvent extends EventObject {


    public boolean connected;

    public ConnectivityChangedEvent(Object source) {
        super(source);
    }

}
