package com.lanraria.siteremote.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.SiteRemotePing;
import com.lanraria.events.SystemEvent;
import com.lanraria.siteremote.ServerLoginManager;
import com.lanraria.siteremote.SiteRemoteServerFixture;
import com.lanraria.siteremote.StatusHandler;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The job loop as the service builds it: it asks for jobs until the server has none (then posts
 * the ping the watchdog waits for), runs each and sends its result; a job that asks for the
 * maintenance screen turns maintenance mode on while it runs; one that needs an idle user waits,
 * paused, until the user goes idle; jobs still running are kept in the jobs file and run first
 * after a restart.
 */
public class JobLoopTest extends SiteRemoteServerFixture {
    private final List<Object> posted = Collections.synchronizedList(new ArrayList<Object>());
    private final List<Boolean> modes = Collections.synchronizedList(new ArrayList<Boolean>());
    private JobLoop loop;
    private XmlJobManager jobs;

    @Before
    public void buildLoop() throws Exception {
        RpcCommandConnection connection = connectMachine();
        JobCreators creators = new JobCreators();
        creators.add(new IJobCreator() {
            public String[] getSupportedJobs() {
                return new String[] { "Stored" };
            }

            public Job create(String name) {
                return new StoredJob();
            }

            public Boolean isSupported(String name) {
                return "Stored".equals(name);
            }
        });
        creators.add(new IJobCreator() {
            public String[] getSupportedJobs() {
                return new String[] { "JobResult" };
            }

            public Job create(String name) {
                return new JobResultJob(jobs);
            }

            public Boolean isSupported(String name) {
                return "JobResult".equals(name);
            }
        });
        jobs = new XmlJobManager(creators, new File(RuntimeEnvironment.getApplication().getFilesDir(), "jobs.xml").getPath());
        MaintenanceManager maintenance = new MaintenanceManager();
        maintenance.subscribe(modes::add);
        EventBusDispatcher bus = new EventBusDispatcher() {
            public void register(Object obj) {
            }

            public void post(Object obj) {
                posted.add(obj);
            }

            public void unregister(Object obj) {
            }
        };
        loop = new JobLoop(RuntimeEnvironment.getApplication(), connection, jobs, creators,
                new ServerLoginManager(xmpp, new ScheduledThreadPoolExecutor(1)),
                new StatusHandler(RuntimeEnvironment.getApplication(), connection), null, new MaintenanceComponent(maintenance), bus);
    }

    /** A job that keeps running in the background, as a download does, until it is run again. */
    static class StoredJob extends PersistentJob {
        boolean started;

        StoredJob() {
            super("Stored");
        }

        @Override
        protected Boolean RunMethod(ISuspendNextJob nextJob) {
            started = true;
            setState(getProgress() < 50 ? ExecutionState.Running : ExecutionState.Completed);
            return true;
        }

        @Override
        public boolean isStartedAfterLoad() {
            return started;
        }
    }

    private JSONArray lastResult(String idx) throws Exception {
        JSONArray found = null;
        for (SiteRemoteServer.Call call : server.getCalls("sendJobResult", machine + "@")) {
            if (call.params.getString(0).equals(idx)) {
                found = call.params;
            }
        }
        return found;
    }

    @Test
    public void loopRunsJobsWithTheMaintenanceScreenWaitsForIdleAndPingsWhenDone() throws Exception {
        server.addJob("JobResult", "1", new JSONObject().put("MaintenanceScreenRequired", "true").put("job-idx", "none"));
        server.addJob("Unknown", "2", new JSONObject());
        loop.Loop();
        assertEquals(Result.JobException.toInteger(), lastResult("1").getInt(2));
        assertEquals(Result.InternalError.toInteger(), lastResult("2").getInt(2));
        // The failed maintenance job keeps the screen on.
        assertEquals(List.of(true), modes);
        assertTrue(posted.get(posted.size() - 1) instanceof SiteRemotePing);
        assertEquals(2, server.getCalls("getNextJob", machine + "@").get(0).params.getJSONArray(0).length());

        server.addJob("JobResult", "3", new JSONObject().put("MaintenanceScreenRequired", "true"));
        loop.Loop();
        assertEquals(Result.Ok.toInteger(), lastResult("3").getInt(2));
        loop.Loop();
        assertEquals(List.of(true, false), modes);

        // A job that needs an idle user waits, paused, until the user is idle.
        server.addJob("JobResult", "5", new JSONObject().put("UserIdleRequired", "true"));
        loop.Loop();
        assertEquals(ExecutionState.Paused.toString(), lastResult("5").getString(4));
        assertTrue(jobs.HasJob());

        loop.onStatusEvent(new SystemEvent(SystemEvent.EventType.UserIdle));
        waitFor(() -> {
            try {
                return ExecutionState.Completed.toString().equals(lastResult("5").getString(4));
            } catch (Exception e) {
                return false;
            }
        });
        loop.Stop();
    }

    @Test
    public void runningJobsAreStoredAndRunFirstAfterARestart() throws Exception {
        server.addJob("Stored", "8", new JSONObject().put("url", "http://files.example/a"));
        loop.Loop();
        assertEquals(ExecutionState.Running.toString(), lastResult("8").getString(4));
        StoredJob running = (StoredJob) jobs.TryGetJob("8");
        running.setProgress(60);

        // The program restarts: a new manager reads the jobs file.
        buildLoop();
        StoredJob loaded = (StoredJob) jobs.TryGetJob("8");
        assertEquals(60, loaded.getProgress());
        assertEquals("http://files.example/a", loaded.getArgumentByName("url", null));
        assertEquals(ExecutionState.Running, loaded.getState());
        loop.Loop();
        assertTrue(loaded.started);
        assertEquals(ExecutionState.Completed.toString(), lastResult("8").getString(4));
        assertEquals(0, jobs.GetJobs(null).length);
    }
}
