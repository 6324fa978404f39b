package com.lanraria.siteremote;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import app.settings.ConfigManager;

import com.lanraria.core.AndroidResourceProvider;
import com.lanraria.core.ContextProvider;
import com.lanraria.events.EventBus;
import com.lanraria.events.SystemEvent;
import com.lanraria.siteremote.blackboard.BlackboardDbOpenHelper;
import com.lanraria.siteremote.blackboard.BlackboardManagerInterface;
import com.lanraria.siteremote.blackboard.SqLiteBlackboardManager;
import com.lanraria.siteremote.jobs.FileInfo;
import com.lanraria.util.Log;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The settings mirror: when the app reports its start, the settings file appears under
 * CtS.SiteRemote.Config.Files. (set method, content, file info); without the file the keys go.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigComponentTest {

    @Test
    public void theSettingsFileIsMirroredWhenTheAppStarts() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigManager configurations = new ConfigManager(Executors.newSingleThreadExecutor(),
                new AndroidResourceProvider(new ContextProvider(app)), manager -> { }, Log.getInstance());
        File settings = configurations.getSettingsFile();
        settings.getParentFile().mkdirs();
        Files.copy(Paths.get("src/main/assets/default.skcfg"), settings.toPath());
        BlackboardManagerInterface blackboard = new SqLiteBlackboardManager(new BlackboardDbOpenHelper(app), "CtS.");
        ConfigComponent component = new ConfigComponent(app, blackboard, configurations);
        EventBus.register(component);
        try {
            EventBus.post(new SystemEvent(SystemEvent.EventType.AppStarted, "Other App"));
            assertNull(blackboard.GetNValue("CtS.SiteRemote.Config.Files./d/LanraRia Android"));

            EventBus.post(new SystemEvent(SystemEvent.EventType.AppStarted, "LanraRia Android"));
            assertEquals("LanraRia Android.SetConfig", blackboard.GetNValue("CtS.SiteRemote.Config.Files./m/LanraRia Android/SetMethod"));
            String content = blackboard.GetNValue("CtS.SiteRemote.Config.Files./d/LanraRia Android");
            assertTrue(content, content.startsWith("<") && !content.startsWith("<?xml"));
            FileInfo info = blackboard.GetNValue("CtS.SiteRemote.Config.Files./m/LanraRia Android");
            assertEquals("settings.skcfg", info.name);
            assertEquals(settings.length(), info.size);

            settings.delete();
            EventBus.post(new SystemEvent(SystemEvent.EventType.AppStarted, "LanraRia Android"));
            assertNull(blackboard.GetNValue("CtS.SiteRemote.Config.Files./d/LanraRia Android"));
            assertNull(blackboard.GetNValue("CtS.SiteRemote.Config.Files./m/LanraRia Android"));
        } finally {
            EventBus.unregister(component);
        }
    }
}
