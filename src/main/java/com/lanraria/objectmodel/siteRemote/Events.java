package com.lanraria.objectmodel.siteRemote;

import com.google.inject.Inject;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.SystemEvent;
import com.lanraria.rpc.RPCInterface;

/**
 * Status events from the page (a SystemEvent.EventType code and a source) for the SiteRemote
 * status report.
 */
@RPCInterface("siteRemote.events")
public class Events {
	private final EventBusDispatcher eventBus;

	@Inject
	public Events(EventBusDispatcher eventBus) {
		this.eventBus = eventBus;
	}

	public void post(int eventType, String source) {
		eventBus.post(new SystemEvent(SystemEvent.EventType.fromCode(eventType), source));
	}
}
