/*
 * Event with a public connected flag, false until the sender sets it.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class ConnectivityChangedEvent extends EventObject {

	public boolean connected;

	public ConnectivityChangedEvent(Object source) {
		super(source);
	}

}
