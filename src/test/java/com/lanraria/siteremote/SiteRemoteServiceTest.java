package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanraria.core.ContextProvider;
import com.google.inject.AbstractModule;
import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.PackageManagerProvider;
import com.lanraria.core.ResourceProvider;
import com.lanraria.events.EventBus;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.util.Log;
import com.lanraria.core.PackageManagerProviderImpl;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.io.File;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import migration.Migration;
import roboguice.RoboGuice;

/**
 * The program's SiteRemote service, started in the application as the program starts it after a
 * registration: it logs in, tells the waiting screens, sends its statuses, and a haveJob push runs
 * the job loop, which fetches the job, runs it and sends its result. The injector gets the bindings
 * of the application's module that the service uses (the whole application does not start here).
 */
public class SiteRemoteServiceTest extends SiteRemoteServerFixture {

    @Test
    public void serviceRunsTheJobThatTheServerPushes() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final ContextProvider context = new ContextProvider(app);
        RoboGuice.setUseAnnotationDatabases(false);
        RoboGuice.getOrCreateBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(app),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(EventBusDispatcher.class).toInstance(EventBus.getDefaultBus());
                        bind(ExecutorService.class).toInstance(Executors.newCachedThreadPool());
                        bind(ContextHolder.class).toInstance(context);
                        bind(PackageManagerProvider.class).to(PackageManagerProviderImpl.class);
                        bind(ResourceProvider.class).to(AndroidResourceProvider.class);
                        bind(Migration.class).toInstance(configurations -> { });
                        bind(Log.class).toInstance(Log.getInstance());
                    }
                });
        Registration registration = new Registration(Executors.newSingleThreadExecutor(), context, new PackageManagerProviderImpl(context));
        ConnectionInfo info = new ConnectionInfo();
        info.server = "localhost";
        info.port = port;
        info.userName = "register";
        info.password = "secret";
        final CountDownLatch registered = new CountDownLatch(1);
        registration.register(info, new RegistrationInfo(), Registration.AddMachineBehaviour.AddMachine, (e, token, guid) -> registered.countDown());
        assertTrue(registered.await(30, TimeUnit.SECONDS));
        String guid = registration.getConnectionInfo().guid;

        ServiceController<SiteRemoteService> controller = Robolectric.buildService(SiteRemoteService.class).create();
        final CountDownLatch established = new CountDownLatch(1);
        ((SiteRemoteService.LocalBinder) controller.get().onBind(null)).getService().addOnConnectionEstablishedListener(established::countDown);
        assertTrue(established.await(40, TimeUnit.SECONDS));
        waitFor(() -> !server.getCalls("sendStatus", guid + "@").isEmpty());
        assertTrue(server.getPresences().stream().anyMatch(presence -> presence.startsWith(guid + "@localhost/")));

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
