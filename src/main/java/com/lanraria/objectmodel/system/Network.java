/*
 * Relays connectivity changes from the event bus to RPC callback handles. The constructor
 * registers the instance with the bus and dispose unregisters it. Each ConnectivityChangedEvent
 * sends its connected flag to every handle in the listener list.
 */
package com.lanraria.objectmodel.system;

import com.google.inject.Inject;
import com.lanraria.events.ConnectivityChangedEvent;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.Subscribe;
import com.lanraria.lang.Disposable;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.rpc.RPCHideMethod;
import com.lanraria.rpc.RPCInterface;

import java.util.ArrayList;
import java.util.List;

@RPCInterface("system.network")
public class Network implements Disposable {
	ObjectModel objectModel;
	
	EventBusDispatcher eventBus;
	/**
	 * A list rather than a set: a handle registered twice receives each event twice, and must also
	 * be removed twice.
	 */
	private List<Integer> connectivityChangedListeners;
	
	@Inject
	public Network(EventBusDispatcher eventBus, ObjectModel objectModel) {
		super();
		this.eventBus = eventBus;
		this.objectModel = objectModel;
		connectivityChangedListeners = new ArrayList<Integer>();
		eventBus.register(this);
	}
	
	@Override
	@RPCHideMethod
	public void dispose() {
		eventBus.unregister(this);
	}
	
	@Subscribe
	@RPCHideMethod
	public void handleConnectivityChangedEvent(ConnectivityChangedEvent event) {
		for(int handle : connectivityChangedListeners)
			objectModel.sendCallback(handle, null, event.connected);
	}
	
	public void registerConnectivityChangedListener(int handle) {
		synchronized (connectivityChangedListeners) {
			connectivityChangedListeners.add(handle);
		}
	}
	
	public void unregisterConnectivityChangedListener(int handle) {
		synchronized (connectivityChangedListeners) {
			// Boxing the handle first selects remove(Object); remove(int) would treat the handle
			// as a list index.
			connectivityChangedListeners.remove(new Integer(handle));
		}
	}
}
