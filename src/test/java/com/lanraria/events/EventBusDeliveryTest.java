package com.lanraria.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class EventBusDeliveryTest {

	static class Listener {
		final List<Object> received = new ArrayList<Object>();
		final List<BusExceptionEvent> failures = new ArrayList<BusExceptionEvent>();

		@Subscribe
		public void onEvent(EventObject event) {
			received.add(event);
		}

		@Subscribe
		public void onQuit(QuitEvent event) {
			throw new IllegalStateException("quit refused");
		}

		@Subscribe
		public void onFailure(BusExceptionEvent event) {
			failures.add(event);
		}
	}

	@Test
	public void deliversByAssignableTypeUntilUnregistered() {
		EventBusDispatcher bus = new EventBusImpl(false);
		Listener listener = new Listener();
		bus.register(listener);

		EventObject event = new EventObject(this);
		bus.post(event);
		bus.post("a string matches no handler");
		bus.unregister(listener);
		bus.post(new EventObject(this));

		assertEquals(1, listener.received.size());
		assertSame(event, listener.received.get(0));
	}

	@Test
	public void throwingHandlerGivesBusExceptionEvent() {
		EventBusDispatcher bus = new EventBusImpl(false);
		Listener listener = new Listener();
		bus.register(listener);

		QuitEvent quit = new QuitEvent(this, false);
		bus.post(quit);

		assertEquals(1, listener.failures.size());
		assertSame(quit, listener.failures.get(0).getSource());
	}

	@Test
	public void asyncBusDeliversOnAnotherThread() throws InterruptedException {
		EventBusDispatcher bus = new EventBusImpl(true);
		final CountDownLatch delivered = new CountDownLatch(1);
		final Thread[] deliveryThread = new Thread[1];
		bus.register(new Object() {
			@Subscribe
			public void onEvent(EventObject event) {
				deliveryThread[0] = Thread.currentThread();
				delivered.countDown();
			}
		});

		bus.post(new EventObject(this));

		assertTrue(delivered.await(5, TimeUnit.SECONDS));
		assertNotSame(Thread.currentThread(), deliveryThread[0]);
	}
}
