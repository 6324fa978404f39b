package com.lanraria.siteremote.jobs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import app.settings.ConfigManager;

import com.google.common.util.concurrent.MoreExecutors;
import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageManagerProviderImpl;
import com.lanraria.events.EventBus;
import com.lanraria.events.Subscribe;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.SiteRemoteServerFixture;
import com.lanraria.siteremote.SiteRemoteService;
import com.lanraria.stubs.siteremote.SiteRemoteServer;
import com.lanraria.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * A ChangeConfig job installs the configuration the server sent; the program's service, started
 * with it, keeps the program's log lines in its remote log (logs.db) but the ones that configuration
 * disables, and a LogFile job that the server pushes sends them with sendLog and empties the store.
 */
public class RemoteLogTest extends SiteRemoteServerFixture {

    @Test
    public void changedConfigurationFiltersTheRemoteLogThatTheLogFileJobSends() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ContextProvider context = new ContextProvider(app);
        PackageManagerProviderImpl packages = new PackageManagerProviderImpl(context);
        AndroidResourceProvider resources = new AndroidResourceProvider(context);
        Environment environment = new Environment(new Registration(Executors.newSingleThreadExecutor(), context, packages),
                resources, context, packages);
        ConfigManager configurations = new ConfigManager(MoreExecutors.newDirectExecutorService(), resources, c -> { },
                Log.getInstance());

        File downloaded = new File(environment.expandPath("$(LanraRiaData)/new.skcfg"));
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), ("<LanraRiaConfiguration><RemoteMonitoring><LogManager><DisabledMessages>"
                + "<Message Facility=\"Noise\"/></DisabledMessages></LogManager></RemoteMonitoring></LanraRiaConfiguration>")
                .getBytes(StandardCharsets.UTF_8));
        ChangeConfigJob change = new ChangeConfigJob(app, environment, configurations);
        change.setArguments(new HashMap<>(Collections.singletonMap("path", "$(LanraRiaData)/new.skcfg")));
        change.getArguments().put("configmethod", "full");
        change.Run(duration -> { });
        assertEquals(Result.Ok, change.getResult());
        assertEquals(ExecutionState.Completed, change.getState());

        // The program's service, started after the change, reads the configuration; util/Log hands the program's
        // log lines to it. The async bus delivers each line to its listeners in order, the service's remote log first.
        ServiceController<SiteRemoteService> controller = startRegisteredService();
        String guid = app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE).getString("guid", null);
        CountDownLatch delivered = new CountDownLatch(1);
        Object last = new Object() {
            @Subscribe
            public void onLogEvent(Log.LogEvent event) {
                if (event.getMessage().equals("dropped")) delivered.countDown();
            }
        };
        EventBus.getAsyncBus().register(last);
        try {
            Log.getInstance().logWithParams(40, "SiteRemote", 4, "kept", Collections.singletonMap("job", "7"));
            Log.getInstance().info("Noise", 4, "dropped");
            assertTrue(delivered.await(10, TimeUnit.SECONDS));

            server.addJob("LogFile", "61", new JSONObject());
            server.pushHaveJob(guid);
            assertEquals(Result.Ok.toInteger(), completedResult("61").getInt(2));
            List<JSONObject> sent = sentLog(guid);
            assertTrue(sent.stream().noneMatch(m -> m.optString("text").equals("dropped")));
            JSONObject kept = sent.stream().filter(m -> m.optString("text").equals("kept")).findFirst().get();
            assertEquals("7", kept.getJSONObject("parameters").getString("job"));

            // Sent messages are deleted: the next LogFile job does not send them again.
            server.addJob("LogFile", "62", new JSONObject());
            server.pushHaveJob(guid);
            assertEquals(Result.Ok.toInteger(), completedResult("62").getInt(2));
            assertEquals(1, sentLog(guid).stream().filter(m -> m.optString("text").equals("kept")).count());
        } finally {
            EventBus.getAsyncBus().unregister(last);
            controller.destroy();
        }
    }

    /** The messages of all sendLog calls of the machine so far. */
    private List<JSONObject> sentLog(String guid) throws Exception {
        List<JSONObject> sent = new ArrayList<>();
        for (SiteRemoteServer.Call call : server.getCalls("sendLog", guid + "@")) {
            for (int i = 0; i < call.params.getJSONArray(0).length(); i++) sent.add(call.params.getJSONArray(0).getJSONObject(i));
        }
        return sent;
    }
}
