/*
 * Event object that carries a throwable together with the source that raised it.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class BusExceptionEvent extends EventObject {

	private final Throwable cause;

	public BusExceptionEvent(Object source, Throwable cause) {
		super(source);
		this.cause = cause;
	}

}
