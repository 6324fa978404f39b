package app.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.preference.PreferenceManager;

import com.google.inject.AbstractModule;
import com.google.inject.Guice;
import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextHolder;
import com.lanraria.core.ContextProvider;
import com.lanraria.core.ResourceProvider;
import com.lanraria.util.Log;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import migration.LauncherAppsMigration;
import migration.Migration;
import migration.MigrationRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigManagerSettingsTest {

	/** Binds what ConfigManager needs the way LanraRiaApplicationModuleBase does. */
	private ConfigManager createConfigManager(final Application app) {
		return Guice.createInjector(new AbstractModule() {
			@Override
			protected void configure() {
				bind(Context.class).toInstance(app);
				bind(ContextHolder.class).toInstance(new ContextProvider(app));
				bind(ResourceProvider.class).to(AndroidResourceProvider.class);
				bind(ExecutorService.class).toInstance(Executors.newFixedThreadPool(2));
				bind(Migration.class).to(MigrationRunner.class);
				bind(Log.class).toInstance(Log.getInstance());
			}
		}).getInstance(ConfigManager.class);
	}

	private Configuration2 load(ConfigManager configManager) throws InterruptedException {
		final Configuration2[] loaded = new Configuration2[1];
		final CountDownLatch done = new CountDownLatch(1);
		configManager.loadSettings(new ConfigManager.LoadCallback() {
			@Override
			public void onLoaded(Configuration2 configuration) {
				loaded[0] = configuration;
				done.countDown();
			}

			@Override
			public void onError(Exception ex) {
				done.countDown();
			}
		});
		assertTrue(done.await(10, TimeUnit.SECONDS));
		return loaded[0];
	}

	@Test
	public void settingsLayerOverDefaultsAfterPendingMigrationsRanOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Two steps left: the logout migration (index 9) and the last default-file deletion.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("migrationCount", 9).commit();
		File settings = new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg");
		try (FileOutputStream out = new FileOutputStream(settings)) {
			out.write(("<LanraRiaConfiguration><Security/><Screensaver><Actions>"
					+ "<DeletePrivateData enabled=\"true\"><DeleteCookies>false</DeleteCookies></DeletePrivateData>"
					+ "</Actions></Screensaver></LanraRiaConfiguration>").getBytes(StandardCharsets.UTF_8));
		}

		ConfigManager configManager = createConfigManager(app);
		Configuration2 configuration = load(configManager);

		assertEquals(11, PreferenceManager.getDefaultSharedPreferences(app).getInt("migrationCount", 0));
		// moved by the migration, read from settings.skcfg
		assertEquals("false", configuration.getString("Security/Logout/DeleteCookies/text()"));
		assertEquals("true", configuration.getString("Screensaver/Actions/Logout/@enabled"));
		// not in settings.skcfg: default.skcfg from the assets fills it
		assertEquals("AutomaticRotation", configuration.getString("System/Orientation/Choices/@choice"));
		assertEquals(Integer.valueOf(20), configuration.getInteger("System/LogFiles/MinLogLevelPage/MinLogLevel/@choice"));
		assertTrue(configManager.getDefaultFile().isFile());
		assertTrue(configManager.hasSettings());
	}

	@Test
	public void freshInstallCopiesDefaultsAndRecordsMigrationsWithoutRunningThem() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ConfigManager configManager = createConfigManager(app);
		assertFalse(load(configManager).getBoolean("Security/DisableHomeScreen/text()"));

		assertEquals(11, PreferenceManager.getDefaultSharedPreferences(app).getInt("migrationCount", 0));
		assertTrue(configManager.getSettingsFile().isFile());
		// the next load layers the copied settings over the defaults, where a missing path fails
		Configuration2 configuration = load(configManager);
		assertEquals("ask", configuration.getString("Security/MediaResources/Permissions/@choice"));
		try {
			configuration.getBoolean("Security/NoSuchSetting/text()");
			throw new AssertionError("a missing path must fail");
		} catch (UnsupportedOperationException expected) {
		}
		try {
			configuration.getString("Security/DefinePassword/Password/text()");
			throw new AssertionError("no password is defined by default");
		} catch (UnsupportedOperationException expected) {
		}
	}

	@Test
	public void launcherMigrationConvertsEachEnabledApp() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		File settings = new File(app.getDir("config", Context.MODE_PRIVATE), "settings.skcfg");
		try (FileOutputStream out = new FileOutputStream(settings)) {
			out.write(("<LanraRiaConfiguration><Application><Choices><Launcher><ChooseApps><Apps>"
					+ "<Browser enabled=\"true\"/><Mail enabled=\"true\"/></Apps></ChooseApps></Launcher></Choices></Application>"
					+ "</LanraRiaConfiguration>").getBytes(StandardCharsets.UTF_8));
		}

		new LauncherAppsMigration().migrate(createConfigManager(app));

		String migrated = new String(Files.readAllBytes(settings.toPath()), StandardCharsets.UTF_8);
		assertTrue(migrated.contains("<App-0 pluginName=\"Browser\">"));
		assertTrue(migrated.contains("<App-1 pluginName=\"Mail\">"));
	}

	@Test
	public void deviceOverridesApplyOnlyToMatchingDevices() throws Exception {
		String xml = "<LanraRiaConfiguration><System><KeepScreenOn>true</KeepScreenOn><Nfc>false</Nfc></System></LanraRiaConfiguration>";
		String overrides = "[{\"properties\":{\"ro.product.model\":\"no such model\"},\"settings\":[{\"path\":\"System/Nfc/text()\",\"value\":\"true\"}]},"
				+ "{\"properties\":{},\"settings\":[{\"path\":\"System/KeepScreenOn/text()\",\"value\":\"false\"}]}]";

		XmlConfiguration configuration = new XmlConfiguration(
				new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)),
				new ByteArrayInputStream(overrides.getBytes(StandardCharsets.UTF_8)));

		assertFalse(configuration.getBoolean("System/KeepScreenOn/text()"));
		assertFalse(configuration.getBoolean("System/Nfc/text()"));
		assertNull(configuration.getString("System/Missing/text()"));
	}
}
