/*
 * Event object carrying only its source, with no further data.
 */
package com.lanraria.android.browser;

import java.util.EventObject;

public class BrowserActivatedEvent extends EventObject {
	public BrowserActivatedEvent(Object source) {
		super(source);
	}
}
