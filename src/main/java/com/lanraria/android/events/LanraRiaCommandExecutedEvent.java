/*
 * Event pairing a source with a LanraRiaCommand held in a package-private field.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class LanraRiaCommandExecutedEvent extends EventObject {

	LanraRiaCommand command;
	
	public LanraRiaCommandExecutedEvent(Object source, LanraRiaCommand command) {
		super(source);
		this.command = command;
	}

}
