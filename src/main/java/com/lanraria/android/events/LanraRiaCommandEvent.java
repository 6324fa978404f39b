/*
 * Event wrapping a LanraRiaCommand, stored as given and returned by getCommand.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class LanraRiaCommandEvent extends EventObject {
	
	LanraRiaCommand command;
	
	public LanraRiaCommandEvent(Object source, LanraRiaCommand command) {
		super(source);
		this.command = command;
	}
		
	public LanraRiaCommand getCommand() {
		return this.command;
	}
}
