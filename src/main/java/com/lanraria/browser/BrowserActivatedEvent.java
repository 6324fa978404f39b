/*
 * Event object signalling that the browser became active; it carries only its source.
 */
package com.lanraria.browser;

import java.util.EventObject;

public class BrowserActivatedEvent extends EventObject {
    BrowserActivatedEvent(Object source) {
        super(source);
    }

}
