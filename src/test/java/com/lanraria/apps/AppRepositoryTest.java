package com.lanraria.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import com.google.inject.Injector;
import com.lanraria.core.HomeScreenHost;
import com.lanraria.core.LicenseStore;

import app.settings.ConfigManager;

import java.io.File;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppRepositoryTest {
    static final String EXTERNAL_GUID = "6B1E2C55-0A4F-4C7B-9E2D-3F5A8C1D7E90";

    Application application = RuntimeEnvironment.getApplication();
    Injector injector;

    static void write(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(text);
        }
    }

    @Before
    public void setUp() throws Exception {
        injector = AppInjector.create(application);
        write(new File(Environment.getExternalStorageDirectory(), "LanraRia/apps/external/app.manifest"),
                "{\"name\": \"external\", \"guid\": \"" + EXTERNAL_GUID + "\", \"version\": \"1\", "
                + "\"startupUrl\": \"start.html\", \"modes\": [\"kiosk\"], \"permissions\": []}");
    }

    List<String> names(AppRepository repository) {
        List<String> names = new ArrayList<String>();
        for (AppInfo info : repository.getAllApps()) {
            names.add(info.getName());
        }
        return names;
    }

    @Test
    public void assetAppsAreFoundByNameAndGuid() {
        AppRepository repository = injector.getInstance(AppRepository.class);
        AppInfo root = repository.getAppInfo(AppInjector.ROOT_GUID);
        assertEquals("root", root.getName());
        assertEquals("file:///android_asset/apps/root/index.html", root.getStartupUri().toString());
        assertEquals(root, repository.getManifest("root"));
        assertNull(repository.getManifest("external"));
        assertNull(repository.getAppInfo(EXTERNAL_GUID));
        assertEquals("[root]", names(repository).toString());
    }

    /** An AppRepository built after the settings file allows external apps. */
    private AppRepository repositoryAllowingExternalApps() throws Exception {
        ConfigManager configManager = injector.getInstance(ConfigManager.class);
        write(configManager.getSettingsFile(), "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<LanraRiaConfiguration><Security>"
                + "<AllowExternalApps>true</AllowExternalApps></Security></LanraRiaConfiguration>");
        configManager.clearCache();
        HomeScreenHost.loadSettings(configManager);
        return new AppRepository(application.getAssets(), injector.getInstance(LicenseStore.class), configManager);
    }

    @Test
    public void externalAppsLoadWhenTheSettingsAllowThem() throws Exception {
        AppRepository repository = repositoryAllowingExternalApps();
        AppInfo external = repository.getManifest("external");
        assertEquals(EXTERNAL_GUID, external.getGuid());
        assertEquals(external, repository.getAppInfo(EXTERNAL_GUID));
        assertEquals("kiosk", external.getModes()[0]);
        assertEquals("file://" + Environment.getExternalStorageDirectory() + "/LanraRia/apps/external/start.html",
                external.getStartupUri().toString());
        assertEquals("root", repository.getManifest("root").getName());
        assertEquals(2, names(repository).size());
    }

    @Test
    public void aManifestWithoutModesOrPermissionsLoads() throws Exception {
        write(new File(Environment.getExternalStorageDirectory(), "LanraRia/apps/plain/app.manifest"),
                "{\"name\": \"plain\", \"guid\": \"plain\", \"version\": \"1\", \"startupUrl\": \"start.html\"}");
        AppRepository repository = repositoryAllowingExternalApps();
        assertEquals(0, repository.getManifest("plain").getModes().length);
        assertEquals("root", repository.getManifest("root").getName());
    }
}
