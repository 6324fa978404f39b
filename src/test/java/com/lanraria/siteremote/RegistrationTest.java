package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageManagerProviderImpl;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * Registration of the machine with the SiteRemote server: the machine's account is made and
 * guid, token, host and port are stored; a wrong password fails with code 2 and closes its
 * connection; unregistration clears the stored registration.
 */
public class RegistrationTest extends SiteRemoteServerFixture {
    private final RegistrationError[] error = new RegistrationError[1];

    private Registration newRegistration() {
        ContextProvider context = new ContextProvider(RuntimeEnvironment.getApplication());
        return new Registration(Executors.newSingleThreadExecutor(), context, new PackageManagerProviderImpl(context));
    }

    private ConnectionInfo connection(String password) {
        ConnectionInfo info = new ConnectionInfo();
        info.server = "localhost";
        info.port = port;
        info.userName = "register";
        info.password = password;
        return info;
    }

    private void register(Registration registration, String password) throws InterruptedException {
        RegistrationInfo info = new RegistrationInfo();
        info.displayName = "Kiosk 1";
        final CountDownLatch done = new CountDownLatch(1);
        registration.register(connection(password), info, Registration.AddMachineBehaviour.AddMachine,
                (e, token, guid) -> { error[0] = e; done.countDown(); });
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    @Test
    public void registersStoresTheMachineAndUnregisters() throws Exception {
        Registration registration = newRegistration();
        register(registration, "secret");
        assertNull(error[0]);
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
        String guid = prefs.getString("guid", null);
        assertNotNull(guid);
        assertEquals("localhost", prefs.getString("host", null));
        assertEquals(port, prefs.getInt("port", 0));
        assertEquals("Kiosk 1", server.getCalls("registerMachine").get(0).params.getString(1));

        // The stored account logs in.
        xmpp = newClient();
        xmpp.connect();
        xmpp.login(guid, prefs.getString("token", null), "service");
        assertTrue(xmpp.isAuthenticated());

        ConnectionInfo stored = registration.getConnectionInfo();
        stored.userName = "register";
        stored.password = "secret";
        final CountDownLatch done = new CountDownLatch(1);
        registration.unregister(stored, e -> { error[0] = e; done.countDown(); });
        assertTrue(done.await(30, TimeUnit.SECONDS));
        assertNull(error[0]);
        assertEquals(guid, server.getCalls("unregisterMachine").get(0).params.getString(0));
        assertFalse(registration.isRegistered());
    }

    @Test
    public void wrongPasswordFailsWithCode2() throws Exception {
        Registration registration = newRegistration();
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        register(registration, "wrong");
        assertEquals(2, error[0].code);
        assertFalse(registration.isRegistered());
        // The refused connection is closed: its reader thread ends.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().startsWith("Smack Packet Reader") && !before.contains(thread)) {
                thread.join(30000);
                assertFalse(thread.getName(), thread.isAlive());
            }
        }
    }
}
