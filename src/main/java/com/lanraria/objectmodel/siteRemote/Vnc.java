/*
 * Lets RPC clients register callback handles that are invoked, with no data, whenever a
 * VncSessionEvent arrives on the event bus. The handlers live in the inner EventHandlers object,
 * which is the one registered here and unregistered by dispose.
 */
package com.lanraria.objectmodel.siteRemote;

import com.google.inject.Inject;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.events.VncSessionEvent;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.HashSet;
import java.util.Set;

@RPCInterface("siteRemote.vnc")
public class Vnc implements Disposable {
	EventBusDispatcher eventBus;
	ObjectModel objectModel;
	/**
	 * Because this is a set, a handle registered twice still gets only one callback per event.
	 */
	Set<Integer> sessionStartedListeners = new HashSet<Integer>();
	EventHandlers eventHandlers;
	
	@Inject
	public Vnc(EventBusDispatcher eventBus, ObjectModel objectModel) {
		super();
		this.eventBus = eventBus;
		this.objectModel = objectModel;
		
		this.eventBus.register(this.eventHandlers = new EventHandlers());
	}
	
	public void registerSessionStartedListener(int handleID) {
		sessionStartedListeners.add(handleID);
	}
	
	public void unregisterSessionStartedListener(int handleID) {
		sessionStartedListeners.remove(handleID);
	}

	@Override
	@RPCHideMethod
	public void dispose() {
		eventBus.unregister(eventHandlers);
	}
	
	public class EventHandlers {
		@Subscribe
		public void handleVncSessionEventEvent(VncSessionEvent vncSessionEvent) {
			// The event's contents are ignored, so each listener learns only that an event
			// occurred.
			for(int callbackID : sessionStartedListeners) {
				objectModel.sendCallback(callbackID, null);
			}
		}
	}
}
