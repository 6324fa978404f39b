/*
 * Event that carries only its source; the type alone identifies a back notification.
 */
package com.lanraria.events;

import java.util.EventObject;

public class BackEvent extends EventObject {

	public BackEvent(Object source) {
		super(source);
	}

}
