package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanraria.browser.urlfilter.UrlRule;
import com.lanraria.events.EventBus;
import com.lanraria.objectmodel.core.ObjectModel;
import com.lanraria.objectmodel.core.Resource;
import com.lanraria.objectmodel.core.ResourceManager;
import com.lanraria.rpc.GlobalRPCHandler;
import com.lanraria.rpc.RPCHandlerResponseEvent;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/**
 * Job 1: the bridge _lanraRia: script code, object model creation, RPC, callbacks, events, ping.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ObjectModelBridgeTest {
	private Page page;

	@Before
	public void startRootApp() throws Exception {
		page = new Page();
	}

	@Test
	public void pageReachesTheObjectModelThroughTheBridge() throws Exception {
		assertTrue(((String) page.bridge("getLanraRiaObjectModelCode")).contains("host.invokeHostRpc(handle, JSON.stringify(request))"));

		JSONObject answer = page.rpc("text.utf8Encoding.getBytes", "\u00e4");
		assertEquals(1, answer.getInt("id"));
		assertEquals("[-61,-92]", answer.getJSONArray("result").toString());

		JSONObject unknown = page.rpc("no.such");
		assertEquals(2, unknown.getInt("id"));
		assertEquals("ex: class java.lang.IllegalArgumentException", unknown.getString("error"));

		// A callback into the page, and the page's answer to it.
		ObjectModel model = page.objectModel();
		final Object[] result = new Object[1];
		model.sendCallback(7, new ObjectModel.ResponseListener<Object>() {
			public void onResult(Object value) { result[0] = value; }
			public void onError(Exception e) { result[0] = e; }
		}, "ok?");
		String url = page.lastUrl();
		assertTrue(url.startsWith("javascript:(function () {"));
		assertTrue(url.contains("_lanraRia.objectModelCallback.apply(_lanraRia, [7,\"ok?\"])"));
		assertEquals(url.indexOf("javascript:"), url.lastIndexOf("javascript:"));
		page.bridge("dispatchHostCallbackResult", 7, "true", "");
		assertEquals(Boolean.TRUE, result[0]);
		page.bridge("dispatchHostCallbackResult", 7, null, "{\"message\":\"no\"}");
		assertEquals("{\"message\":\"no\"}", ((Exception) result[0]).getMessage());

		// An event into the page: the answer to a global RPC call of this object model.
		GlobalRPCHandler handler = ReflectionHelpers.getField(model, "globalRPCHandler");
		EventBus.post(new RPCHandlerResponseEvent("other", handler.getId(), 12, "{\"result\":1}"));
		assertTrue(page.lastUrl().endsWith("LanraRia.onGlobalRPCResponseEvent(12, \"{\\\"result\\\":1}\"); }"));

		// Ping: the page answers with pingCallback.
		final boolean[] pong = new boolean[1];
		page.webView.getController().ping(() -> pong[0] = true);
		String ping = page.lastUrl();
		assertTrue(ping.startsWith("javascript:_lanraRia.pingCallback("));
		page.bridge("pingCallback", Integer.parseInt(ping.replaceAll("\\D", "")));
		assertTrue(pong[0]);
	}

	@Test
	public void objectModelDestroysEachResourceOnce() throws Exception {
		page.bridge("createObjectModel");
		ObjectModel model = page.objectModel();
		ResourceManager manager = ReflectionHelpers.getField(model, "resourceManager");
		final int[] destroyed = new int[1];
		Resource[] resources = new Resource[3];
		for (int i = 0; i < resources.length; i++) {
			resources[i] = new Resource(manager) {
				public void destroy() { destroyed[0]++; super.destroy(); }
			};
		}
		resources[0].destroy();
		assertNull(manager.get(resources[0].getId()));
		model.dispose();
		assertEquals(3, destroyed[0]);
	}

	@Test
	public void scriptFilterRefusesTheObjectModel() throws Exception {
		page.webView.getController().setScriptFilter(Collections.singletonList(new UrlRule("file", "*", "*", false)));
		try {
			page.bridge("createObjectModel");
			throw new AssertionError("object model created for a filtered page");
		} catch (Exception e) {
			assertEquals("object model access not allowed", e.getMessage());
		}
	}
}
