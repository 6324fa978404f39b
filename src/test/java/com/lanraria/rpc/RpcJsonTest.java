package com.lanraria.rpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.lanraria.ui.UIHandler;
import com.lanraria.ui.UIThread;

import java.util.concurrent.FutureTask;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class RpcJsonTest {

	public static class Point {
		public int x;
		public int y;
		public String[] tags;
	}

	@RPCInterface("test.geometry")
	public static class Geometry {
		@RPCMethod("move")
		public Point move(Point point, int by) {
			point.x += by;
			point.y += by;
			return point;
		}

		@MethodRunOnUIThread
		public boolean onMainThread() {
			return Looper.myLooper() == Looper.getMainLooper();
		}
	}

	private RPC newRpc() {
		RPC rpc = new RPC(new UIThread(new UIHandler()));
		rpc.registerCallableInstance(new Geometry());
		return rpc;
	}

	@Test
	public void requestIsDeserializedAndResultSerialized() throws Exception {
		String response = newRpc().invoke(
				"{\"method\":\"test.geometry.move\",\"params\":[{\"x\":1,\"y\":\"2\",\"tags\":[\"a\",\"b\"]},3],\"id\":7}");

		JSONObject json = new JSONObject(response);
		assertEquals(7, json.getInt("id"));
		assertTrue(json.isNull("error"));
		JSONObject point = json.getJSONObject("result");
		assertEquals(4, point.getInt("x"));
		assertEquals(5, point.getInt("y"));
		assertEquals("b", point.getJSONArray("tags").getString(1));
	}

	@Test
	public void nullValuesInARequestArriveAsNull() throws Exception {
		String response = newRpc().invoke(
				"{\"method\":\"test.geometry.move\",\"params\":[{\"x\":1,\"y\":2,\"tags\":[\"a\",null]},3],\"id\":8}");

		JSONObject json = new JSONObject(response);
		assertTrue(json.isNull("error"));
		assertTrue(json.getJSONObject("result").getJSONArray("tags").isNull(1));
	}

	@Test
	public void uiThreadMethodRunsOnTheMainThread() throws Exception {
		final RPC rpc = newRpc();
		final String request = "{\"method\":\"test.geometry.onMainThread\",\"params\":[],\"id\":1}";
		assertTrue(new JSONObject(rpc.invoke(request)).getBoolean("result"));

		// from the JS bridge's thread: the call is handed to the main thread and waited for
		FutureTask<String> bridgeCall = new FutureTask<String>(() -> rpc.invoke(request));
		new Thread(bridgeCall).start();
		while (!bridgeCall.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(new JSONObject(bridgeCall.get()).getBoolean("result"));
	}

	@Test
	public void unknownMethodGivesAnErrorResponse() throws Exception {
		String response = newRpc().invoke("{\"method\":\"test.geometry.move\",\"params\":[1],\"id\":9}");

		JSONObject json = new JSONObject(response);
		assertEquals(9, json.getInt("id"));
		assertEquals("ex: class java.lang.IllegalArgumentException", json.getString("error"));
		assertTrue(json.isNull("result"));
	}
}
