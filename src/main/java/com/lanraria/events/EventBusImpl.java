package com.lanraria.events;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Delivers each posted event to the @Subscribe methods of the registered listeners whose single
 * parameter type accepts it. The async bus delivers on one background thread, in post order; the
 * other delivers on the posting thread. An exception thrown by a handler is posted as a
 * BusExceptionEvent.
 */
public class EventBusImpl implements EventBusDispatcher {

	private static class Handler {
		final Object listener;
		final Method method;

		Handler(Object listener, Method method) {
			this.listener = listener;
			this.method = method;
		}
	}

	private final List<Handler> handlers = new CopyOnWriteArrayList<Handler>();
	private final ExecutorService executor;

	public EventBusImpl(boolean async) {
		executor = async ? Executors.newSingleThreadExecutor(runnable -> {
			Thread thread = new Thread(runnable, "EventBus");
			thread.setDaemon(true);
			return thread;
		}) : null;
	}

	@Override
	public void register(Object obj) {
		for (Method method : obj.getClass().getDeclaredMethods()) {
			if (method.isAnnotationPresent(Subscribe.class) && method.getParameterTypes().length == 1) {
				method.setAccessible(true);
				handlers.add(new Handler(obj, method));
			}
		}
	}

	@Override
	public void unregister(Object obj) {
		List<Handler> removed = new ArrayList<Handler>();
		for (Handler handler : handlers) {
			if (handler.listener == obj) {
				removed.add(handler);
			}
		}
		handlers.removeAll(removed);
	}

	@Override
	public void post(final Object obj) {
		if (executor == null) {
			deliver(obj);
		} else {
			executor.execute(() -> deliver(obj));
		}
	}

	private void deliver(Object event) {
		for (Handler handler : handlers) {
			if (!handler.method.getParameterTypes()[0].isInstance(event)) {
				continue;
			}
			try {
				handler.method.invoke(handler.listener, event);
			} catch (InvocationTargetException e) {
				// a failing exception handler does not raise a new event, so this cannot loop
				if (!(event instanceof BusExceptionEvent)) {
					deliver(new BusExceptionEvent(event, e.getCause()));
				}
			} catch (IllegalAccessException e) {
				throw new IllegalStateException(e);
			}
		}
	}
}
