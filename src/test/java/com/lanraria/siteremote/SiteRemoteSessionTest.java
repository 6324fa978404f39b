package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanraria.events.SystemEvent;
import com.lanraria.siteremote.jobs.NextJobCommand;
import com.lanraria.siteremote.jobs.RpcCommandConnection;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.net.ServerSocket;
import java.security.Security;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The machine's session against the SiteRemote stand-in over a real XMPP server: login as
 * guid/token with resource "service", the directed presence, a haveJob push, the next job, and
 * the statuses.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SiteRemoteSessionTest {
    private SiteRemoteServer server;
    private XmppClient xmpp;
    private XmppConnectionManager manager;
    private int port;

    @Before
    public void startServer() throws Exception {
        // The run trusts the test server's certificate; the code keeps its checks.
        System.setProperty("javax.net.ssl.trustStore", "src/test/resources/siteremote/xmpp.jks");
        System.setProperty("javax.net.ssl.trustStorePassword", "siteremote");
        // The embedded server (MINA 2.0) speaks TLS up to 1.2, through the JDK's provider.
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        Security.removeProvider("Conscrypt");
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        server = new SiteRemoteServer("localhost", port, getClass().getResourceAsStream("/siteremote/xmpp.jks"), "siteremote");
        server.start();
        server.addUser("machine1", "token1");
    }

    @After
    public void stop() throws Exception {
        if (manager != null) {
            manager.disconnect();
        }
        if (xmpp != null && xmpp.isConnected()) {
            xmpp.disconnect();
        }
        server.stop();
    }

    @Test
    public void sessionLogsInTakesPushedJobsAndSendsStatuses() throws Exception {
        xmpp = new XmppClient(XMPPTCPConnectionConfiguration.builder().setServiceName("localhost").setHost("localhost").setPort(port)
                .setSecurityMode(ConnectionConfiguration.SecurityMode.required)
                .setHostnameVerifier(HttpsURLConnection.getDefaultHostnameVerifier()).build());
        XmppRpc rpc = new XmppRpc(xmpp);
        final CountDownLatch connected = new CountDownLatch(1);
        manager = new XmppConnectionManager(xmpp, "machine1", "token1", "service");
        manager.setOnConnected(new Runnable() {
            public void run() {
                connected.countDown();
            }
        });
        manager.connect();
        assertTrue(connected.await(40, TimeUnit.SECONDS));
        // The embedded server binds a resource of its own instead of "service".
        waitFor(() -> server.getPresences().contains(xmpp.getUser() + " available"));

        final CountDownLatch haveJob = new CountDownLatch(1);
        rpc.AddRequestListener("haveJob", new HaveJobHandler(rpc, haveJob::countDown));
        server.pushHaveJob("machine1");
        assertTrue(haveJob.await(10, TimeUnit.SECONDS));

        RpcCommandConnection connection = new RpcCommandConnection(rpc);
        server.addJob("FileAction", "42", new JSONObject().put("Action", "mkdir"));
        ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
        NextJobCommand next = new NextJobCommand(RuntimeEnvironment.getApplication(), new String[] { "FileAction" },
                new ServerLoginManager(xmpp, scheduler));
        connection.sendCommand(next);
        assertEquals("FileAction", next.getJobDescription().Name);
        assertEquals("42", next.getJobDescription().JobIdx);
        assertEquals("mkdir", next.getJobDescription().Arguments.get("Action"));
        assertEquals("FileAction", server.getCalls("getNextJob").get(0).params.getJSONArray(0).getString(0));
        NextJobCommand none = new NextJobCommand(RuntimeEnvironment.getApplication(), null, null);
        connection.sendCommand(none);
        assertNull(none.getJobDescription());

        StatusHandler statuses = new StatusHandler(RuntimeEnvironment.getApplication(), connection);
        statuses.add(new SystemEvent(SystemEvent.EventType.Boot));
        statuses.add(new SystemEvent(SystemEvent.EventType.AppStarted, "LanraRia"));
        statuses.sendStatus();
        statuses.sendStatus();
        assertEquals(1, server.getCalls("sendStatus").size());
        JSONObject second = server.getCalls("sendStatus").get(0).params.getJSONArray(0).getJSONObject(1);
        assertEquals(SystemEvent.EventType.AppStarted.getCode(), second.getInt("type"));
        assertEquals("LanraRia", second.getString("source"));
        scheduler.shutdownNow();
    }

    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
