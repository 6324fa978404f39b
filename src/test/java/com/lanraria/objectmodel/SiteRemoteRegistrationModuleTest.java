package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.siteremote.SiteRemoteServerFixture;

import org.json.JSONObject;
import org.junit.Test;

/**
 * Job 6: the page registers the machine with the SiteRemote server stand-in and unregisters it.
 */
public class SiteRemoteRegistrationModuleTest extends SiteRemoteServerFixture {

	@Test
	public void pageRegistersAndUnregistersTheMachine() throws Exception {
		Page page = new Page();
		JSONObject connection = new JSONObject().put("server", "localhost").put("port", port)
				.put("userName", "register").put("password", "secret");
		page.result("siteRemote.registration.register", connection, new JSONObject().put("displayName", "Kiosk 7"), false, 95);
		String answer = page.awaitCallback("[95,");
		assertTrue(answer, answer.startsWith("javascript:_lanraRia.objectModelCallback.apply(_lanraRia, [95,null,"));
		assertEquals(true, page.result("siteRemote.registration.isRegistered"));
		assertEquals("Kiosk 7", server.getCalls("registerMachine").get(0).params.getString(1));
		assertEquals("localhost", ((JSONObject) page.result("siteRemote.registration.getConnectionInfo")).getString("server"));

		page.result("siteRemote.registration.unregister", connection, 96);
		page.awaitCallback("[96,null]");
		assertEquals(false, page.result("siteRemote.registration.isRegistered"));
	}
}
