package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.google.inject.AbstractModule;
import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageManagerProvider;
import com.lanraria.core.PackageManagerProviderImpl;
import com.lanraria.core.ResourceProvider;
import com.lanraria.events.EventBus;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.Expirable;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;
import com.lanraria.siteremote.jobs.Result;
import com.lanraria.siteremote.webdav.TeamShare;
import com.lanraria.siteremote.webdav.WebDavHelper;
import com.lanraria.stubs.siteremote.SiteRemoteServer;
import com.lanraria.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import migration.Migration;
import roboguice.RoboGuice;

/**
 * The content jobs from the program's SiteRemote service, as the server pushes them: an inventory
 * query, and a WebDAV download from the team share once the team root is on the blackboard.
 */
public class SiteRemoteContentJobsTest extends SiteRemoteServerFixture {


    @Test
    public void theServiceRunsInventoryAndWebDavJobs() throws Exception {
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

        server.addJob("WMIQuery", "41", new JSONObject().put("query", "SELECT Version FROM Win32_BIOS"));
        server.pushHaveJob(guid);
        waitFor(() -> !server.getCalls("sendWmiData").isEmpty());
        assertEquals("41", server.getCalls("sendWmiData").get(0).params.getJSONObject(0).getString("jobIdx"));

        // The server's side of the file share: the team root and the machine's account on it.
        BlackboardManagerInterface blackboard = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(app), "CtS.");
        TeamShare share = new TeamShare(guid + ":Guid", (String) blackboard.GetNValue(WebDavHelper.PeerIdKey), true);
        try {
            share.put("media/clip.txt", "a clip".getBytes(StandardCharsets.UTF_8));
            blackboard.Get("Local.").Set("TeamAppRoot", new Expirable(share.url(), Expirable.NeverExpiredTime));
            File target = new File(app.getFilesDir(), "clips");
            server.addJob("WebDavDownload", "42", new JSONObject().put("location", target.getPath())
                    .put("basesourcefolder", "media").put("filenames", "clip.txt"));
            server.pushHaveJob(guid);
            // The job runs on and reports again when it completes.
            waitFor(() -> server.getCalls("sendJobResult").stream().anyMatch(c -> c.params.optString(0).equals("42") && c.params.optString(4).equals("Completed")));
            SiteRemoteServer.Call result = server.getCalls("sendJobResult").stream().filter(c -> c.params.optString(0).equals("42") && c.params.optString(4).equals("Completed")).findFirst().get();
            assertEquals(result.params.toString(), Result.Ok.toInteger(), result.params.getInt(2));
            assertEquals("a clip", new String(Files.readAllBytes(new File(target, "clip.txt").toPath()), StandardCharsets.UTF_8));
        } finally {
            share.stop();
            controller.destroy();
        }
    }
}
