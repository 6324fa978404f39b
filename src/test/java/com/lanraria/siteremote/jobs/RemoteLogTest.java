package com.lanraria.siteremote.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import app.settings.ConfigManager;

import com.google.common.util.concurrent.MoreExecutors;
import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageManagerProviderImpl;
import com.lanraria.objectmodel.system.Environment;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.RemoteLogHandler;
import com.lanraria.siteremote.SiteRemoteServerFixture;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Executors;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A ChangeConfig job installs the configuration the server sent; the remote log (logs.db) then
 * leaves out the messages that configuration disables, and the LogFile job sends the others with
 * sendLog and empties the store.
 */
public class RemoteLogTest extends SiteRemoteServerFixture {

    @Test
    public void changedConfigurationFiltersTheRemoteLogThatTheLogFileJobSends() throws Exception {
        RpcCommandConnection connection = connectMachine();
        Application app = RuntimeEnvironment.getApplication();
        ContextProvider context = new ContextProvider(app);
        PackageManagerProviderImpl packages = new PackageManagerProviderImpl(context);
        AndroidResourceProvider resources = new AndroidResourceProvider(context);
        Environment environment = new Environment(new Registration(Executors.newSingleThreadExecutor(), context, packages),
                resources, context, packages);
        ConfigManager configurations = new ConfigManager(MoreExecutors.newDirectExecutorService(), resources, c -> { },
                com.lanraria.util.Log.getInstance());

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

        RemoteLogHandler log = new RemoteLogHandler(app, connection, configurations);
        log.Add(new DateTime(), 1, "SiteRemote", 4, "kept", Collections.singletonMap("job", "7"));
        log.Add(new DateTime(), 1, "Noise", 4, "dropped", null);

        LogFileJob job = new LogFileJob(log);
        job.setArguments(new HashMap<>());
        job.setConnection(connection);
        job.Run(duration -> { });
        assertEquals(ExecutionState.Completed, job.getState());
        JSONArray sent = server.getCalls("sendLog").get(0).params.getJSONArray(0);
        assertEquals(1, sent.length());
        assertEquals("kept", sent.getJSONObject(0).getString("text"));
        assertEquals("7", sent.getJSONObject(0).getJSONObject("parameters").getString("job"));
        assertEquals(1, server.getCalls("sendLog").size());
        // Sent messages are deleted: nothing is left to send.
        job.Run(duration -> { });
        assertEquals(1, server.getCalls("sendLog").size());
    }
}
