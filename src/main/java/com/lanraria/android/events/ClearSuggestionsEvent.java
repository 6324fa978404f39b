/*
 * Event carrying only its source, with no further data.
 */
package com.lanraria.android.events;

import java.util.EventObject;

public class ClearSuggestionsEvent extends EventObject {

	public ClearSuggestionsEvent(Object source) {
		super(source);
	}
	
}
