/*
 * Event with a source only; it carries no other fields.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class RestartEvent extends EventObject {

	public RestartEvent(Object source) {
		super(source);
	}

}
