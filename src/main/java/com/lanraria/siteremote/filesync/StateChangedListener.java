/*
 * Listener notified with a StateChangedEvent when download state changes.
 */
package com.lanraria.siteremote.filesync;

import java.util.EventListener;

public interface StateChangedListener extends EventListener {

	void stateChanged(StateChangedEvent event);
	
}
