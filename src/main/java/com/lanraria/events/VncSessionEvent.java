/*
 * Event that carries only the connection object given as its source.
 */
package com.lanraria.events;

import java.util.EventObject;

public class VncSessionEvent extends EventObject {
	public VncSessionEvent(Object connection) {
		super(connection);
	}
}
