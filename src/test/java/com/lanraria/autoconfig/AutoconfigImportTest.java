package com.lanraria.autoconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.util.Base64;

import app.settings.ConfigManager;

import com.google.inject.AbstractModule;
import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.FileLicenseStore;
import com.lanraria.core.LicenseStore;
import com.lanraria.core.ResourceProvider;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.EventBusImpl;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.util.Log;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import migration.Migration;
import migration.MigrationRunner;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AutoconfigImportTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	final List<RestartEvent> restarts = new ArrayList<RestartEvent>();
	final EventBusDispatcher bus = new EventBusImpl(false);

	@Subscribe
	public void onRestart(RestartEvent event) {
		restarts.add(event);
	}

	@Before
	public void bindAsTheApplicationDoes() {
		final Application app = RuntimeEnvironment.getApplication();
		RoboGuice.setUseAnnotationDatabases(false);
		RoboGuice.getOrCreateBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(app),
				new AbstractModule() {
					@Override
					protected void configure() {
						bind(ContextHolder.class).toInstance(new ContextProvider(app));
						bind(ResourceProvider.class).to(AndroidResourceProvider.class);
						bind(ExecutorService.class).toInstance(Executors.newFixedThreadPool(2));
						bind(Migration.class).to(MigrationRunner.class);
						bind(Log.class).toInstance(Log.getInstance());
						bind(LicenseStore.class).to(FileLicenseStore.class);
						// a bus of its own: listeners that earlier tests left on the default bus stay out of it
						bind(EventBusDispatcher.class).toInstance(bus);
					}
				});
		bus.register(this);
	}

	private static void write(File file, String text) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	private static String base64(String text) {
		return Base64.encodeToString(text.getBytes(StandardCharsets.UTF_8), Base64.NO_WRAP);
	}

	@Test
	public void usbFolderSectionsAreAppliedAndTheAppRestarts() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File dir = new File(folder.getRoot(), "usb/LanraRia Autoconfig");
		write(new File(dir, "kiosk.skcfg"), "<LanraRiaConfiguration><System><Nfc>true</Nfc></System></LanraRiaConfiguration>");
		write(new File(dir, "siteremote.config"), "<AutoRegistration><Server>localhost</Server></AutoRegistration>");
		write(new File(dir, "lanraria-autoconfig.json"), "{"
				+ "\"wifi\":{\"networks\":[{\"security\":\"none\"},{\"ssid\":\"Kiosk\",\"security\":\"wpa\",\"password\":\"" + base64("kiosk-password") + "\"},"
				+ "{\"ssid\":\"TooShort\",\"security\":\"wpa\",\"password\":\"" + base64("short") + "\"}]},"
				+ "\"config\":\"kiosk.skcfg\",\"siteremote\":\"siteremote.config\",\"license\":{\"license\":\"missing.lic\"}}");
		// the app's log folder on external storage exists once it has started
		new File(Environment.getExternalStorageDirectory(), "LanraRia").mkdirs();

		AutoconfigService service = Robolectric.buildService(AutoconfigService.class).create().get();
		assertTrue(service.applyAutoconfig(new File(dir, "lanraria-autoconfig.json")));

		String settings = new String(Files.readAllBytes(RoboGuice.getInjector(app).getInstance(ConfigManager.class)
				.getSettingsFile().toPath()), StandardCharsets.UTF_8);
		assertTrue(settings, settings.contains("<Nfc>true</Nfc>"));
		assertTrue(new File(Environment.getExternalStorageDirectory(), "LanraRia/autoregistration.config").isFile());
		List<WifiConfiguration> networks = ((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).getConfiguredNetworks();
		assertEquals(1, networks.size());
		assertEquals("\"Kiosk\"", networks.get(0).SSID);
		assertEquals("\"kiosk-password\"", networks.get(0).preSharedKey);
		assertFalse(app.getFileStreamPath("license").exists());
		assertEquals(1, restarts.size());
	}

	@Test
	public void aFileThatIsNoJsonIsNotApplied() throws Exception {
		File file = new File(folder.getRoot(), "usb/LanraRia Autoconfig/lanraria-autoconfig.json");
		write(file, "not json");

		AutoconfigService service = Robolectric.buildService(AutoconfigService.class).create().get();

		assertFalse(service.applyAutoconfig(file));
		assertFalse(service.applyAutoconfig(new File(folder.getRoot(), "missing.json")));
		assertTrue(restarts.isEmpty());
	}
}
