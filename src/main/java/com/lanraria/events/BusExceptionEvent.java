/*
 * Event that pairs a source with the Throwable given at construction.
 */
package com.lanraria.events;

import java.util.EventObject;

public class BusExceptionEvent extends EventObject {

	private final Throwable cause;

	public BusExceptionEvent(Object source, Throwable cause) {
		super(source);
		this.cause = cause;
	}

}
