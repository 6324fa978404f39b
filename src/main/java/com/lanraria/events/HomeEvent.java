/*
 * Event that carries only its source; the type alone identifies a home notification.
 */
package com.lanraria.events;

import java.util.EventObject;

public class HomeEvent extends EventObject {

	public HomeEvent(Object source) {
		super(source);
	}

}
