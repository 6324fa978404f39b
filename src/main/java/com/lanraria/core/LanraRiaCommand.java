/*
 * Event object that carries a command name and its parameter list, with the sender kept as the
 * EventObject source. Both values are stored as given.
 */
package com.lanraria.core;

import java.util.EventObject;
import java.util.List;

public class LanraRiaCommand extends EventObject {
	
	String command;
	List<Object> params;

	public LanraRiaCommand(Object source, String command, List<Object> params) {
		super(source);
		
		this.command = command;
		this.params = params;
	}

	public String getCommand() {
		return command;
	}

	public List<Object> getParams() {
		return params;
	}

}
