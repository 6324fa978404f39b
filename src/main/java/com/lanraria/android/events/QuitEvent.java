/*
 * Event carrying its source and a forced flag, fixed at construction and read by getForced.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class QuitEvent extends EventObject {
	
	private boolean forced;

	public QuitEvent(Object source, boolean forced) {
		super(source);
		this.forced = forced;
	}
	
	public boolean getForced() {
		return this.forced;
	}

}
