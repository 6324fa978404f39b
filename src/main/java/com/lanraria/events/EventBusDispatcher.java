/*
 * Contract for registering listeners, posting events to them and unregistering them on a bus.
 */
package com.lanraria.events;

public interface EventBusDispatcher {
	void register(Object obj);
	void post(Object obj);
	void unregister(Object obj);
}
