package com.lanraria.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.lanraria.events.EventBus;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.Subscribe;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;

import roboguice.RoboGuice;

/**
 * SiteRemote liveness: with reset enabled, a registered device whose last ping is older than the
 * allowed age while the user is idle asks for a restart at the watchdog's next minute check.
 */
@RunWith(RobolectricTestRunner.class)
public class SiteRemoteWatchdogTest {
    final List<RestartEvent> restarts = new ArrayList<>();

    @Subscribe
    public void onRestart(RestartEvent event) {
        restarts.add(event);
    }

    @Test
    public void overduePingWhileIdleRequestsRestart() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ConfigManager configurations = RoboGuice.getInjector(app).getInstance(ConfigManager.class);
        // the program's first load makes the settings file from the defaults; loaded anew (a load begun before the file
        // was made answers with the defaults alone), that file's layer is the one the watchdog reads first
        HomeScreenHost.await("the settings file is made", () -> configurations.getSettingsFile().exists());
        configurations.clearCache();
        Configuration2 settings = HomeScreenHost.loadSettings(configurations);
        Element reset = (Element) settings.getDocument().getElementsByTagName("Reset").item(0);
        reset.setAttribute("enabled", "true");
        reset.getElementsByTagName("MaxPingAgeInMinutes").item(0).setTextContent("1");
        app.getSharedPreferences("SiteRemote", 0).edit().putString("guid", "machine1").commit();

        SiteRemoteWatchdog watchdog = RoboGuice.getInjector(app).getInstance(SiteRemoteWatchdog.class);
        EventBus.register(this);
        try {
            HomeScreenHost.await("the watchdog runs", () -> watchdog.watchdogThread.isAlive());
            // two minutes without a ping or a touch
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2));
            assertFalse(RoboGuice.getInjector(app).getInstance(com.lanraria.activitytracker.ActivityTracker2.class).isUserActive());
            // its first check comes a minute after it starts; the device's clock runs on meanwhile
            for (long end = System.currentTimeMillis() + 120000; restarts.isEmpty(); Thread.sleep(20)) {
                assertTrue("timed out waiting for the restart", System.currentTimeMillis() < end);
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            }
        } finally {
            EventBus.unregister(this);
            // the program's watchdog runs for the life of its process, which here goes on: end it with this test
            EventBus.unregister(watchdog);
            app.getSharedPreferences("SiteRemote", 0).edit().remove("guid").commit();
            // stopped while it sleeps between checks, not within a post on the bus
            while (watchdog.watchdogThread.isAlive() && watchdog.watchdogThread.getState() != Thread.State.TIMED_WAITING) {
                Thread.sleep(5);
            }
            watchdog.watchdogThread.stop();
            watchdog.watchdogThread.join(10000);
            assertFalse(watchdog.watchdogThread.isAlive());
            HomeScreenHost.endProcess(app);
        }
    }
}
