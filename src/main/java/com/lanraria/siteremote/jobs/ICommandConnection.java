/*
 * Abstraction through which jobs send commands to the server and check whether the link is open.
 */
package com.lanraria.siteremote.jobs;

public interface ICommandConnection {
	/**
	 * Sends specified {@link Command} to server.
	 * 
	 * @param command {@link Command} to send.
	 * 
	 * @return Send success status
	 * @throws CommandException 
	 */
	public boolean sendCommand(Command command) throws CommandException;

    public Boolean isOpen();
}
