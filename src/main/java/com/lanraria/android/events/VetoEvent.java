/*
 * Event with its source only and no additional state.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class VetoEvent extends EventObject {

	public VetoEvent(Object source) {
		super(source);
	}

}
