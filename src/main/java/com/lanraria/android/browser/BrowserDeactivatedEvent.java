/*
 * Event that carries only its source, with no further data.
 */
package com.lanraria.android.browser;

import java.util.EventObject;

public class BrowserDeactivatedEvent extends EventObject {

	public BrowserDeactivatedEvent(Object source) {
		super(source);
	}

}
