/*
 * Only subclasses can construct it, and each instance gets a fresh Object as its source.
 */
package com.lanraria.events;

import java.util.EventObject;

public class VetoEvent extends EventObject {
    protected VetoEvent () {
        super (new Object ());
    }
}
