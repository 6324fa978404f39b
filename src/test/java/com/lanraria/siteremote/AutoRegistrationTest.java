package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import com.lanraria.core.ContextProvider;
import com.lanraria.core.PackageManagerProviderImpl;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Base64;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

/**
 * A LanraRia/autoregistration.config on external storage registers the machine, is deleted, and
 * the SiteRemote service is started.
 */
public class AutoRegistrationTest extends SiteRemoteServerFixture {

    @Test
    public void configFileRegistersTheMachineAndStartsTheService() throws Exception {
        File config = new File(Environment.getExternalStorageDirectory(), "LanraRia/autoregistration.config");
        config.getParentFile().mkdirs();
        String ns = "urn:schemas-lanraria-com:configuration";
        Files.write(config.toPath(), ("<registration xmlns=\"" + ns + "\"><server>localhost</server><port>" + port
                + "</port><user-name>register</user-name><password>"
                + Base64.getEncoder().encodeToString("secret".getBytes(StandardCharsets.UTF_8))
                + "</password><display-name>Lobby</display-name></registration>").getBytes(StandardCharsets.UTF_8));

        Application app = RuntimeEnvironment.getApplication();
        ContextProvider context = new ContextProvider(app);
        new AutoRegistration(context, new Registration(Executors.newSingleThreadExecutor(), context, new PackageManagerProviderImpl(context)));

        SharedPreferences prefs = app.getSharedPreferences("SiteRemote", Context.MODE_PRIVATE);
        waitFor(() -> prefs.contains("guid") && !config.exists());
        assertEquals("Lobby", server.getCalls("registerMachine").get(0).params.getString(1));
        assertEquals(port, prefs.getInt("port", 0));
        // among the services started in this test (components that earlier tests' programs left
        // running start theirs into the same record)
        waitFor(() -> shadowOf(app).getAllStartedServices().stream().anyMatch(started -> started.getComponent() != null
                && started.getComponent().getClassName().equals(SiteRemoteService.class.getName())));
        assertFalse(config.exists());
    }

    @Test
    public void aConfigFileWithoutAPortLeavesTheServiceRunning() throws Exception {
        File config = new File(Environment.getExternalStorageDirectory(), "LanraRia/autoregistration.config");
        config.getParentFile().mkdirs();
        Files.write(config.toPath(), ("<registration xmlns=\"urn:schemas-lanraria-com:configuration\"><server>localhost</server>"
                + "<user-name>register</user-name></registration>").getBytes(StandardCharsets.UTF_8));
        try {
            Application app = RuntimeEnvironment.getApplication();
            ContextProvider context = new ContextProvider(app);
            AutoRegistration registration = new AutoRegistration(context,
                    new Registration(Executors.newSingleThreadExecutor(), context, new PackageManagerProviderImpl(context)));
            assertFalse(registration.check((connectionInfo, registrationInfo) -> { }));
            assertNull(shadowOf(app).getNextStoppedService());
        } finally {
            config.delete();
        }
    }
}
