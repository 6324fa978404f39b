package com.lanraria.siteremote;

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
import com.lanraria.util.Log;
import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;
import com.lanraria.siteremote.jobs.ExecutionState;
import com.lanraria.siteremote.jobs.RpcCommandConnection;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.net.ServerSocket;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;

import migration.Migration;
import roboguice.RoboGuice;

/**
 * Runs the SiteRemote stand-in (stubs/siteremote-server) on a free port of this machine, once for
 * all tests (it is reset before each), with the registration account "register"/"secret" and, for
 * each test, a machine account of its own ({@link #machine}, password "token1").
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SiteRemoteServerFixture {
    protected static SiteRemoteServer server;
    protected static int port;
    protected XmppClient xmpp;
    protected String machine;
    private static int machines;

    @Before
    public void startServer() throws Exception {
        // The run trusts the test server's certificate (surefire's trust store); the code keeps its checks.
        // The embedded server (MINA 2.0) speaks TLS up to 1.2, through the JDK's provider.
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        Security.removeProvider("Conscrypt");
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        SmackConfiguration.setDefaultPacketReplyTimeout(15000);
        if (server == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            server = new SiteRemoteServer("localhost", port, getClass().getResourceAsStream("/siteremote/xmpp.jks"), "siteremote");
            server.start();
            server.addUser("register", "secret");
        }
        server.reset();
        machine = "machine" + (++machines);
        server.addUser(machine, "token1");
    }

    @After
    public void disconnect() throws Exception {
        if (xmpp != null && xmpp.isConnected()) {
            xmpp.disconnect();
        }
    }

    protected XmppClient newClient() {
        return new XmppClient(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost").setHost("localhost").setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build());
    }

    /** A machine session as the service has it, logged in and present at the component. */
    protected RpcCommandConnection connectMachine() throws Exception {
        disconnect();
        xmpp = newClient();
        XmppRpc rpc = new XmppRpc(xmpp);
        xmpp.connect();
        xmpp.login(machine, "token1", "service");
        xmpp.loginService();
        waitFor(() -> server.getPresences().contains(xmpp.getUser() + " available"));
        return new RpcCommandConnection(rpc);
    }

    /**
     * Registers a machine through the program's Registration and starts the program's SiteRemote
     * service as the program does after a registration, with the bindings of the application's
     * module that the service uses; returns once its connection is established.
     */
    protected ServiceController<SiteRemoteService> startRegisteredService() throws Exception {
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
                        bind(BlackboardManagerInterface.class).toInstance(new SqLiteBlackboardManager(new BlackboardDbOpenHelper(app), "CtS."));
                    }
                });
        return registerAndStartService();
    }

    /**
     * Registers a machine and starts the program's SiteRemote service in the application's injector
     * as it stands (the program's own where a test made it, as {@code Page} does).
     */
    protected ServiceController<SiteRemoteService> registerAndStartService() throws Exception {
        final ContextProvider context = new ContextProvider(RuntimeEnvironment.getApplication());
        Registration registration = new Registration(Executors.newSingleThreadExecutor(), context, new PackageManagerProviderImpl(context));
        ConnectionInfo info = new ConnectionInfo();
        info.server = "localhost";
        info.port = port;
        info.userName = "register";
        info.password = "secret";
        final CountDownLatch registered = new CountDownLatch(1);
        registration.register(info, new RegistrationInfo(), Registration.AddMachineBehaviour.AddMachine, (e, token, guid) -> registered.countDown());
        assertTrue(registered.await(30, TimeUnit.SECONDS));
        return startService();
    }

    /** Starts the program's SiteRemote service; returns once its connection is established. */
    private ServiceController<SiteRemoteService> startService() throws Exception {
        ServiceController<SiteRemoteService> controller = Robolectric.buildService(SiteRemoteService.class).create();
        final CountDownLatch established = new CountDownLatch(1);
        ((SiteRemoteService.LocalBinder) controller.get().onBind(null)).getService().addOnConnectionEstablishedListener(established::countDown);
        assertTrue(established.await(40, TimeUnit.SECONDS));
        return controller;
    }

    /** The system stops the service and starts it again once the old one has shut down. */
    protected ServiceController<SiteRemoteService> restartService(ServiceController<SiteRemoteService> controller) throws Exception {
        controller.destroy();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("SiteRemote shutdown")) {
                thread.join(60000);
            }
        }
        return startService();
    }

    /** The sendJobResult that completes the job, once the server has it. */
    protected static JSONArray completedResult(String idx) throws InterruptedException {
        waitFor(() -> completed(idx) != null);
        return completed(idx);
    }

    private static JSONArray completed(String idx) {
        return server.getCalls("sendJobResult").stream().map(call -> call.params).filter(params -> params.optString(0).equals(idx)
                && params.optString(4).equals(ExecutionState.Completed.toString())).findFirst().orElse(null);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
