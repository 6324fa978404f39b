/*
 * A connection that reports whether it is open and sends commands.
 */
package com.lanraria.android.siteremote.jobs;

public interface ICommandConnection {
	Boolean isOpen();
	boolean sendCommand(Command commad);
}
