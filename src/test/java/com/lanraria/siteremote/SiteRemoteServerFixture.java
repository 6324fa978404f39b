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
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Runs the SiteRemote stand-in (stubs/siteremote-server) on a free port of this machine, once for
 * all tests (it is reset before each), with the account "machine1"/"token1" and the registration
 * account "register"/"secret".
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public abstract class SiteRemoteServerFixture {
    protected static SiteRemoteServer server;
    protected static int port;
    protected XmppClient xmpp;

    @Before
    public void startServer() throws Exception {
        // The run trusts the test server's certificate (surefire's trust store); the code keeps its checks.
        // The embedded server (MINA 2.0) speaks TLS up to 1.2, through the JDK's provider.
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        Security.removeProvider("Conscrypt");
        HttpsURLConnection.setDefaultHostnameVerifier(new DefaultHostnameVerifier());
        SmackConfiguration.setDefaultPacketReplyTimeout(30000);
        if (server == null) {
            try (ServerSocket socket = new ServerSocket(0)) {
                port = socket.getLocalPort();
            }
            server = new SiteRemoteServer("localhost", port, getClass().getResourceAsStream("/siteremote/xmpp.jks"), "siteremote");
            server.start();
            server.addUser("machine1", "token1");
            server.addUser("register", "secret");
        }
        server.reset();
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
        xmpp = newClient();
        XmppRpc rpc = new XmppRpc(xmpp);
        xmpp.connect();
        xmpp.login("machine1", "token1", "service");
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
