/*
 * Event carrying its source and a touchable flag, fixed at construction and returned by
 * getTouchable.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class UntouchableEvent extends EventObject {
	
	boolean touchable;

	public UntouchableEvent(Object source, boolean touchable) {
		super(source);
		this.touchable = touchable;
	}
	
	public boolean getTouchable() {
		return this.touchable;
	}
}
