/*
 * Checked exception that pairs a failure message, and optionally its cause, with the name of the
 * failing command.
 */
package com.lanraria.siteremote.jobs;

/**
 * Carries the name of the command that failed.
 */
public class CommandException extends Exception
{
	private static final long serialVersionUID = 1L;

	public CommandException(String commandName, String message)
	{
		super(message);
		this.commandName = commandName;
	}

	/**
	 * Passes the cause to the superclass so its stack trace prints with this one.
	 */
	public CommandException(String commandName, String message, Exception e)
	{
		super(message, e);
		this.commandName = commandName;
	}

	public final String commandName;
}
