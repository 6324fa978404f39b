package com.lanraria.siteremote.jobs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.os.Looper;

import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageManagerProviderImpl;
import com.lanraria.events.EventBus;
import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.SiteRemoteServerFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * The jobs a server hands out, each run the way the job loop runs it (arguments, connection, Run,
 * then its result sent with sendJobResult) against the SiteRemote stand-in.
 */
public class SiteRemoteJobsTest extends SiteRemoteServerFixture {
    private RpcCommandConnection connection;
    private Environment environment;
    private File data;

    @Before
    public void connect() throws Exception {
        connection = connectMachine();
        ContextProvider context = new ContextProvider(RuntimeEnvironment.getApplication());
        PackageManagerProviderImpl packages = new PackageManagerProviderImpl(context);
        environment = new Environment(new Registration(Executors.newSingleThreadExecutor(), context, packages),
                new AndroidResourceProvider(context), context, packages);
        data = new File(environment.expandPath("$(LanraRiaData)"));
    }

    /** Runs the job on its own thread, as the job loop does, while the main looper runs. */
    private JSONArray run(final Job job, String idx, String... arguments) throws Exception {
        Map<String, String> map = new HashMap<String, String>();
        for (int i = 0; i < arguments.length; i += 2) {
            map.put(arguments[i], arguments[i + 1]);
        }
        job.setJobIdx(idx);
        job.setArguments(map);
        job.setConnection(connection);
        Thread loop = new Thread(() -> job.Run(duration -> { }), "JobLoop");
        loop.start();
        while (loop.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            loop.join(10);
        }
        connection.sendCommand(new JobResultCommand(job));
        List<com.lanraria.stubs.siteremote.SiteRemoteServer.Call> results = server.getCalls("sendJobResult", machine + "@");
        return results.get(results.size() - 1).params;
    }

    private static void assertResult(JSONArray sent, String idx, Result result, ExecutionState state) throws Exception {
        assertEquals(idx, sent.getString(0));
        assertEquals(result.toInteger(), sent.getInt(2));
        assertEquals(state.toString(), sent.getString(4));
    }

    @Test
    public void fileActionJobsWorkOnExpandedPaths() throws Exception {
        FileActionJob job = new FileActionJob(RuntimeEnvironment.getApplication(), environment);
        assertResult(run(job, "1", "action", "mkdir", "destpath", "$(LanraRiaData)/in"), "1", Result.Ok, ExecutionState.Completed);
        assertTrue(new File(data, "in").isDirectory());
        Files.write(new File(data, "in/a.txt").toPath(), "hello".getBytes(StandardCharsets.UTF_8));

        run(new FileActionJob(RuntimeEnvironment.getApplication(), environment), "2", "action", "mkdir", "destpath", "$(LanraRiaData)/out");
        assertResult(run(new FileActionJob(RuntimeEnvironment.getApplication(), environment), "3",
                "action", "copy", "path", "$(LanraRiaData)/in/a.txt", "destpath", "$(LanraRiaData)/out"), "3", Result.Ok, ExecutionState.Completed);
        assertTrue(new File(data, "out/a.txt").isFile());
        assertTrue(new File(data, "in/a.txt").isFile());

        run(new FileActionJob(RuntimeEnvironment.getApplication(), environment), "4",
                "action", "move", "path", "$(LanraRiaData)/in/a.txt", "destpath", "$(LanraRiaData)/out/b.txt");
        assertFalse(new File(data, "in/a.txt").exists());
        assertEquals("hello", new String(Files.readAllBytes(new File(data, "out/b.txt").toPath()), StandardCharsets.UTF_8));

        run(new FileActionJob(RuntimeEnvironment.getApplication(), environment), "5", "action", "delete", "path", "$(LanraRiaData)/out");
        assertFalse(new File(data, "out").exists());

        // A failure gives the action's own result.
        assertResult(run(new FileActionJob(RuntimeEnvironment.getApplication(), environment), "6",
                "action", "delete", "path", "$(LanraRiaData)/missing"), "6", Result.DeleteFailed, ExecutionState.Completed);
    }

    @Test
    public void fileDownloadJobWritesTheServersFileAndKeepsAnExistingOne() throws Exception {
        server.addFile("7", "content".getBytes(StandardCharsets.UTF_8));
        assertResult(run(new FileDownloadJob(RuntimeEnvironment.getApplication(), environment), "7",
                "filename", "c.txt", "location", "$(LanraRiaData)/dl"), "7", Result.Ok, ExecutionState.Completed);
        assertArrayEquals("content".getBytes(StandardCharsets.UTF_8), Files.readAllBytes(new File(data, "dl/c.txt").toPath()));

        assertResult(run(new FileDownloadJob(RuntimeEnvironment.getApplication(), environment), "7",
                "filename", "c.txt", "location", "$(LanraRiaData)/dl", "overwrite", "false"), "7", Result.FileExists, ExecutionState.Completed);
    }

    @Test
    public void jobResultJobReportsStoredJobs() throws Exception {
        JobCreators creators = new JobCreators();
        XmlJobManager jobs = new XmlJobManager(creators, new File(RuntimeEnvironment.getApplication().getFilesDir(), "jobs.xml").getPath());
        FileActionJob stored = new FileActionJob(RuntimeEnvironment.getApplication(), environment);
        stored.setJobIdx("11");
        stored.setState(ExecutionState.Running);
        jobs.TryAddJob(stored);
        assertResult(run(new JobResultJob(jobs), "12", "job-idx", "11"), "12", Result.Ok, ExecutionState.Completed);
        List<com.lanraria.stubs.siteremote.SiteRemoteServer.Call> results = server.getCalls("sendJobResult", machine + "@");
        assertResult(results.get(results.size() - 2).params, "11", Result.Ok, ExecutionState.Running);
    }

    @Test
    public void applicationJobPostsTheCommandAndWaitsForIt() throws Exception {
        final List<String> commands = new ArrayList<String>();
        Object home = new Object() {
            @Subscribe
            public void onCommand(LanraRiaCommandEvent event) {
                commands.add(event.getCommand());
                EventBus.post(new LanraRiaCommandExecutedEvent(this, event.getCommand(), new Bundle()));
            }
        };
        EventBus.register(home);
        JobCreators creators = new JobCreators();
        new LanraRiaComponent(creators);
        assertResult(run(creators.create("Application"), "20", "appname", "LanraRia", "cmdtype", "1"), "20", Result.Ok, ExecutionState.Completed);
        run(creators.create("Application"), "21", "appname", "LanraRia", "cmdtype", "2");
        run(creators.create("Application"), "22", "appname", "LanraRia", "cmdtype", "3");
        EventBus.unregister(home);
        assertEquals(List.of("lanraRia.restart", "lanraRia.quit", "lanraRia.apps.browser.logout"), commands);

        assertResult(run(creators.create("Application"), "23", "appname", "Other", "cmdtype", "1"), "23", Result.IncompleteJobInfo, ExecutionState.Completed);
        // Nobody carries the command out.
        assertResult(run(creators.create("Application"), "24", "appname", "LanraRia", "cmdtype", "1"), "24", Result.NoLanraRia, ExecutionState.Completed);
    }
}
