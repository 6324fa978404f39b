package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.objectmodel.Page;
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

    /** The sendJobResult that completes the job. */
    private static JSONArray completedResult(String idx) throws Exception {
        waitFor(() -> server.getCalls("sendJobResult").stream().anyMatch(c -> c.params.optString(0).equals(idx) && c.params.optString(4).equals("Completed")));
        return server.getCalls("sendJobResult").stream().filter(c -> c.params.optString(0).equals(idx) && c.params.optString(4).equals("Completed")).findFirst().get().params;
    }

    @Test
    public void aScriptJobRunsOnThePageAndItsResultGoesToTheServer() throws Exception {
        // The root app's page registers for script jobs; the service runs in the program's injector.
        Page page = new Page();
        page.result("siteRemote.scriptJob.setOnAddedCallback", 61, 62);
        server.addJob("Script", "71", new JSONObject().put("script", "return 7;"));
        ServiceController<SiteRemoteService> controller = registerAndStartService();
        String guid = RuntimeEnvironment.getApplication().getSharedPreferences("SiteRemote", android.content.Context.MODE_PRIVATE).getString("guid", null);

        page.awaitCallback("[61,\"71\",\"return 7;\"]");
        assertTrue(server.getCalls("getNextJob").get(0).params.toString().contains("\"Script\""));
        page.result("siteRemote.scriptJob.finish", "71", 7, "");
        JSONArray result = completedResult("71");
        assertEquals(Result.Ok.toInteger(), result.getInt(2));
        assertEquals(7, result.getInt(3));

        server.addJob("Script", "72", new JSONObject().put("script", "fail();"));
        server.pushHaveJob(guid);
        page.awaitCallback("[61,\"72\",\"fail();\"]");
        page.result("siteRemote.scriptJob.finish", "72", 1, "fail is not defined");
        result = completedResult("72");
        assertEquals(Result.JobException.toInteger(), result.getInt(2));
        assertEquals(1, result.getInt(3));
        assertEquals("fail is not defined", result.getString(5));
        controller.destroy();
    }
}
