/*
 * Event carrying only its source, with no further data attached.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class LogoutEvent extends EventObject {

	public LogoutEvent(Object source) {
		super(source);
	}

}
