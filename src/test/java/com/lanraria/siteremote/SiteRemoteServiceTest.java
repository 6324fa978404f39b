package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.events.EventBus;
import com.lanraria.events.SystemEvent;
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
 * the job loop, which fetches the job, runs it and sends its result. A job that waits for an idle
 * user waits on across a restart of the service and runs once the user is idle. The injector gets
 * the bindings of the application's module that the service uses (the whole application does not
 * start here).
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

        // An idle timeout that is not a number takes the default: the loop goes on to the next job.
        server.addJob("FileAction", "32", new JSONObject().put("action", "mkdir").put("destpath", "$(LanraRiaData)/idle")
                .put("UserIdleRequired", "true").put("UserIdleTimeout", "soon"));
        server.addJob("FileAction", "33", new JSONObject().put("action", "mkdir").put("destpath", "$(LanraRiaData)/later"));
        server.pushHaveJob(guid);
        waitFor(() -> lastResult(guid, "33") != null);
        assertEquals(ExecutionState.Completed.toString(), lastResult(guid, "33").getString(4));
        assertEquals(ExecutionState.Paused.toString(), lastResult(guid, "32").getString(4));

        // The paused job is kept across a restart; once the loop waits, the user goes idle.
        controller = restartService(controller);
        SiteRemoteService service = controller.get();
        waitFor(() -> service.jobLoop.IsSmallLoopForAsyncJobsRunning());
        EventBus.post(new SystemEvent(SystemEvent.EventType.UserIdle, "Android"));
        completedResult("32");
        assertTrue(new File(android.os.Environment.getExternalStorageDirectory(), "LanraRia/data/idle").isDirectory());
        controller.destroy();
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

    private static JSONArray lastResult(String guid, String idx) {
        JSONArray found = null;
        for (SiteRemoteServer.Call call : server.getCalls("sendJobResult", guid + "@")) {
            if (call.params.optString(0).equals(idx)) {
                found = call.params;
            }
        }
        return found;
    }
}
