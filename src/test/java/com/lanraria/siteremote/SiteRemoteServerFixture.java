package com.lanraria.siteremote;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.lanraria.siteremote.jobs.RpcCommandConnection;
import com.lanraria.stubs.siteremote.SiteRemoteServer;

import java.net.ServerSocket;
import java.security.Security;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;

import org.apache.http.conn.ssl.DefaultHostnameVerifier;
import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.SmackConfiguration;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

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
        // On a loaded machine the embedded server now and then misses a stream; the session is
        // tried again, as the service's reconnection does.
        for (int attempt = 1; !xmpp.isAuthenticated(); attempt++) {
            try {
                xmpp.connect();
                xmpp.login(machine, "token1", "service");
            } catch (SmackException.NoResponseException e) {
                xmpp.disconnect();
                if (attempt == 3) {
                    throw e;
                }
            }
        }
        xmpp.loginService();
        waitFor(() -> server.getPresences().contains(xmpp.getUser() + " available"));
        return new RpcCommandConnection(rpc);
    }

    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
        }
        assertTrue(condition.getAsBoolean());
    }
}
