package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.SharedPreferences;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.joda.time.format.DateTimeFormat;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import roboguice.RoboGuice;

/**
 * Time sync at start: a registered device whose clock is behind its last sync asks the SiteRemote
 * host's time URL and sets the clock with date as root. The test answers that shell request as
 * the shell service would, so the machine's clock stays as it is.
 */
@RunWith(RobolectricTestRunner.class)
public class TimeSyncTest {

    /**
     * The SiteRemote host's time service over HTTPS on port 443 of 127.0.0.2 (127.0.0.1:443 is the
     * licence server stand-in's), with a certificate for that address that the device trusts.
     */
    static HttpsServer startTimeService(AtomicReference<String> served) throws Exception {
        KeyStore keys = KeyStore.getInstance("JKS");
        try (InputStream in = TimeSyncTest.class.getResourceAsStream("/core/timeservice.jks")) {
            keys.load(in, "timeservice".toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, "timeservice".toCharArray());
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(keys);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), trust.getTrustManagers(), null);
        SSLContext.setDefault(tls);
        HttpsServer server = HttpsServer.create(new InetSocketAddress("127.0.0.2", 443), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/SrsService/time/utcnow", exchange -> {
            served.set(Instant.now().truncatedTo(ChronoUnit.SECONDS).toString());
            byte[] body = ("{\"kind\":\"utc\",\"value\":\"" + served.get() + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }

    @Test
    public void clockBehindLastSyncIsSetFromTheServerTimeThroughTheRootShell() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        AtomicReference<String> served = new AtomicReference<>();
        SSLContext deviceDefault = SSLContext.getDefault();
        HttpsServer server = startTimeService(served);
        try {
            Configuration2 settings = HomeScreenHost.loadSettings(RoboGuice.getInjector(app).getInstance(ConfigManager.class));
            Element startupTasks = (Element) settings.getDocument().getElementsByTagName("StartupTasks").item(0);
            startupTasks.getElementsByTagName("TimeSync").item(0).setTextContent("true");
            long aheadOfClock = System.currentTimeMillis() + 86400000L;
            SharedPreferences siteRemote = app.getSharedPreferences("SiteRemote", 0);
            siteRemote.edit().putString("guid", "machine1").putString("host", "127.0.0.2").putLong("lastSync", aheadOfClock).commit();

            TimeSync timeSync = RoboGuice.getInjector(app).getInstance(TimeSync.class);
            AtomicBoolean after = new AtomicBoolean();
            timeSync.runAfterSync(() -> after.set(true));

            AtomicReference<Intent> shell = new AtomicReference<>();
            HomeScreenHost.await("the clock is set through the shell", () -> {
                for (Intent started; shell.get() == null && (started = shadowOf(app).getNextStartedService()) != null; ) {
                    if (ShellService.actionExecuteCommand.equals(started.getAction())) {
                        shell.set(started);
                    }
                }
                return shell.get() != null;
            });
            String expected = "date -u -D MMDDhhmm[[CC]YY][.ss] "
                    + DateTimeFormat.forPattern("MMddHHmmyyyy.ss").withZoneUTC().print(Instant.parse(served.get()).toEpochMilli());
            assertEquals(expected, shell.get().getStringExtra(ShellService.extraCommandLine));
            assertTrue(shell.get().getBooleanExtra(ShellService.extraNeedsRoot, false));
            assertTrue("nothing runs after the sync before the clock is set", !after.get());

            // the shell service reports the command done
            Intent done = new Intent(ShellService.actionShellCommandCompleted);
            done.putExtra(ShellService.extraRequestId, shell.get().getStringExtra(ShellService.extraRequestId));
            done.putExtra(ShellService.extraExitCode, 0);
            done.putExtra(ShellService.extraCommandStdout, "");
            done.putExtra(ShellService.extraCommandStderr, "");
            Field receiver = ShellExecutor.class.getDeclaredField("resultReceiver");
            receiver.setAccessible(true);
            ((BroadcastReceiver) receiver.get(null)).onReceive(app, done);

            HomeScreenHost.await("the waiting start goes on", after::get);
            assertEquals(Instant.parse(served.get()).toEpochMilli(), siteRemote.getLong("lastSync", 0));
        } finally {
            server.stop(0);
            SSLContext.setDefault(deviceDefault);
            HomeScreenHost.endProcess(app);
        }
    }
}
