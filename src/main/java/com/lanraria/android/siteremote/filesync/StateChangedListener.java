/*
 * Listener interface, registered with an IDownloader, that receives StateChangedEvent
 * notifications.
 */
package com.lanraria.android.siteremote.filesync;

import java.util.EventListener;

public interface StateChangedListener extends EventListener{

	void stateChanged(StateChangedEvent evt);

}
