package com.lanraria.events;

/**
 * The static helpers always use defaultBus. asyncBus is reachable only through getAsyncBus.
 */
public final class EventBus {

	static private final EventBusDispatcher defaultBus = new EventBusImpl(false);
	static private final EventBusDispatcher asyncBus = new EventBusImpl(true);

	static public EventBusDispatcher getDefaultBus() {
		return defaultBus;
	}

	static public EventBusDispatcher getAsyncBus() {
		return asyncBus;
	}

	/**
	 * Post an event to the default bus
	 */
	public static void post(Object obj) {
		defaultBus.post(obj);
	}

	/**
	 * Unregister listener from the bus
	 */
	public static void unregister(Object obj) {
		defaultBus.unregister(obj);
	}

	/**
	 * Register listener with the bus
	 */
	public static void register(Object obj) {
		defaultBus.register(obj);
	}

}
