package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.objectmodel.Page;

import org.json.JSONObject;
import org.junit.Test;

/**
 * A page registers the machine through the object model (siteRemote.registration) and hears the
 * guid in its callback; unregistration clears the registration.
 */
public class RegistrationFromPageTest extends SiteRemoteServerFixture {

    @Test
    public void pageRegistersAndUnregistersTheMachine() throws Exception {
        Page page = new Page();
        JSONObject connection = new JSONObject().put("server", "localhost").put("port", port)
                .put("userName", "register").put("password", "secret");
        page.result("siteRemote.registration.register", connection, new JSONObject().put("displayName", "Page kiosk"), false, 41);
        String callback = page.awaitCallback("[41,null,");
        assertTrue(callback, (Boolean) page.result("siteRemote.registration.isRegistered"));
        assertEquals(Registration.AddMachineBehaviour.ReturnError.getCode(), server.getCalls("registerMachine").get(0).params.getInt(0));
        String guid = ((JSONObject) page.result("siteRemote.registration.getConnectionInfo")).getString("guid");
        assertTrue(callback.contains(guid));

        page.result("siteRemote.registration.unregister", connection.put("guid", guid), 42);
        page.awaitCallback("[42,null]");
        assertEquals(false, page.result("siteRemote.registration.isRegistered"));
    }
}
