package com.lanraria.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanraria.core.BroadcastService;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageManagerProviderImpl;
import com.lanraria.ui.UIHandler;
import com.lanraria.ui.UIThread;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Job 7: RPC between object models over the event bus (GlobalRPCHandler) and between processes
 * over broadcast intents (BroadcastRpc).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CrossObjectModelRpcTest {

	@RPCInterface("greeter")
	public static class Greeter {
		public String greet(String name) {
			return "hello " + name;
		}
	}

	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final java.util.List<GlobalRPCHandler> handlers = new ArrayList<GlobalRPCHandler>();

	@After
	public void tearDown() {
		for (GlobalRPCHandler handler : handlers) handler.dispose();
		executor.shutdownNow();
	}

	private GlobalRPCHandler handler(String id) {
		GlobalRPCHandler handler = new GlobalRPCHandler(executor, new UIThread(new UIHandler()), id);
		handlers.add(handler);
		return handler;
	}

	@Test
	public void globalRpcReachesOnlyItsTargetAndTheAnswerComesBackUnderTheMessageId() throws Exception {
		GlobalRPCHandler caller = handler("caller");
		GlobalRPCHandler target = handler("target");
		GlobalRPCHandler bystander = handler("bystander");
		target.getRPC().registerCallableInstance(new Greeter());
		bystander.getRPC().registerCallableInstance(new Greeter() {
			@Override
			public String greet(String name) {
				throw new AssertionError("the bystander must not answer");
			}
		});

		final ArrayList<Object[]> received = new ArrayList<Object[]>();
		caller.setOnResponseReceivedListener((messageId, json) -> received.add(new Object[] { messageId, json }));
		bystander.setOnResponseReceivedListener((messageId, json) -> received.add(new Object[] { "bystander", json }));

		caller.invoke("target", "{\"method\":\"greeter.greet\",\"params\":[\"page\"],\"id\":42}");

		assertEquals(1, received.size());
		assertEquals(42, received.get(0)[0]);
		JSONObject response = new JSONObject((String) received.get(0)[1]);
		assertEquals("hello page", response.getString("result"));
		assertEquals(42, response.getInt("id"));

		// After dispose the handler no longer answers.
		target.dispose();
		caller.invoke("target", 43, "{\"method\":\"greeter.greet\",\"params\":[\"x\"],\"id\":43}");
		assertEquals(1, received.size());
	}

	@Test
	public void broadcastRpcCallIsAnsweredThroughTheDispatcher() throws Exception {
		ContextProvider contextProvider = new ContextProvider();
		contextProvider.setContext(RuntimeEnvironment.getApplication());
		final BroadcastRpc rpc = new BroadcastRpc(new BroadcastService(contextProvider), new PackageManagerProviderImpl(contextProvider));

		HashMap<String, Callable> methods = new HashMap<String, Callable>();
		methods.put("test.add", parameters -> rpc.sendResult("test.add", (Integer) parameters.get(0) + (Integer) parameters.get(1)));
		BroadcastRpcInterface.BroadcastDispatcherInterface dispatcher = rpc.createBroadcastDispatcher(methods);

		Future<Serializable[]> call = executor.submit(() -> rpc.<Serializable[]>callRpcMethod("test.add", true, 5000, false, 2, 3));
		long end = System.currentTimeMillis() + 5000;
		while (!call.isDone() && System.currentTimeMillis() < end) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		assertEquals(5, call.get(1, TimeUnit.SECONDS)[0]);

		// A disposed dispatcher no longer answers: the call times out.
		dispatcher.dispose();
		Future<Serializable[]> unanswered = executor.submit(() -> rpc.<Serializable[]>callRpcMethod("test.add", true, 300, false, 1, 1));
		while (!unanswered.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(5);
		}
		try {
			unanswered.get();
			throw new AssertionError("expected a timeout");
		} catch (java.util.concurrent.ExecutionException e) {
			assertTrue(e.getCause() instanceof java.util.concurrent.TimeoutException);
		}
	}
}
