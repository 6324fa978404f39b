/*
 * Event object signalling that the browser became inactive; it carries only its source.
 */
package com.lanraria.browser;

import java.util.EventObject;

public class BrowserDeactivatedEvent extends EventObject {
    BrowserDeactivatedEvent(Object source) {
        super(source);
    }

}
