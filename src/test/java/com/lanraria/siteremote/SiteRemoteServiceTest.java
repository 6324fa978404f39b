package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The program's SiteRemote service, started in the application as the program starts it after a
 * registration: it logs in, tells the waiting screens, sends its statuses, and a haveJob push runs
 * the job loop, which fetches the job, runs it and sends its result. The injector gets the bindings
 * of the application's module that the service uses (the whole application does not start here).
 */
public class SiteRemoteServiceTest extends SiteRemoteServerFixture {

    @Test
    public void serviceRunsTheJobThatTheServerPushes() throws Exception {
        ServiceController<SiteRemoteService> controller = startRegisteredService();
        String guid = RuntimeEnvironment.getApplication().getSharedPreferences("SiteRemote", android.content.Context.MODE_PRIVATE).getString("guid", null);
        waitFor(() -> !server.getCalls("sendStatus", guid + "@").isEmpty());
        assertTrue(server.getPresences().contains(server.getServiceSession(guid) + " available"));

        server.addJob("FileAction", "31", new JSONObject().put("action", "mkdir").put("destpath", "$(LanraRiaData)/pushed"));
        server.pushHaveJob(guid);
        waitFor(() -> !server.getCalls("sendJobResult", guid + "@").isEmpty());
        List<SiteRemoteServer.Call> results = server.getCalls("sendJobResult", guid + "@");
        JSONArray result = results.get(results.size() - 1).params;
        assertEquals("31", result.getString(0));
        assertEquals(Result.Ok.toInteger(), result.getInt(2));
        assertEquals(ExecutionState.Completed.toString(), result.getString(4));
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "LanraRia/data/pushed").isDirectory());
        controller.destroy();
    }
}
