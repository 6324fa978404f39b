/*
 * Event that carries only its source; the type alone identifies this notification.
 */
package com.lanraria.events;

import java.util.EventObject;

public class SiteRemotePing extends EventObject {

    public SiteRemotePing(Object source) {
        super(source);
    }
}
