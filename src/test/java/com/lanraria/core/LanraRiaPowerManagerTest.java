package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.lanraria.events.EventBus;
import com.lanraria.events.RestartEvent;
import com.lanraria.events.Subscribe;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import roboguice.RoboGuice;

/**
 * Screen power: the active browser keeps the screen bright, the daily sleep window and a
 * suspension turn it off through the wake-lock service, the timed restart asks for a restart, and
 * the daily reboot goes to the root shell while the browser runs.
 */
@RunWith(RobolectricTestRunner.class)
public class LanraRiaPowerManagerTest {
    final List<Object> heard = new ArrayList<>();

    @Subscribe
    public void onScreen(LanraRiaPowerManager.ScreenConfigurationChangedEvent event) {
        heard.add(event.getState());
    }

    @Subscribe
    public void onRestart(RestartEvent event) {
        heard.add("restart");
    }

    int lastWakeLockLevel(Application app) {
        int level = Integer.MIN_VALUE;
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (WakeLockService.screenConfigurationAction.equals(service.getAction())) {
                level = service.getIntExtra(WakeLockService.extraScreenConfiguration, Integer.MIN_VALUE);
            }
        }
        return level;
    }

    static TimerTask onlyTask(Timer timer) throws Exception {
        Field queue = Timer.class.getDeclaredField("queue");
        queue.setAccessible(true);
        Object tasks = queue.get(timer);
        Field heap = tasks.getClass().getDeclaredField("queue");
        heap.setAccessible(true);
        return ((TimerTask[]) heap.get(tasks))[1];
    }

    @Test
    public void brightWhileBrowsingDarkInTheSleepWindowAndWhenSuspended() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ScreenPowerController power = RoboGuice.getInjector(app).getInstance(ScreenPowerController.class);
        EventBus.register(this);
        try {
            // the home screen reports the browser active once it runs
            HomeScreenHost.setUpDevice(app);
            ActivityController<LanraRiaActivity> home = HomeScreenHost.startHomeScreen();
            RootAppHolder rootApps = RoboGuice.getInjector(app).getInstance(RootAppHolder.class);
            HomeScreenHost.await("the root app runs", () -> rootApps.get() != null);
            assertEquals(ScreenPowerController.ScreenState.SCREEN_AND_KEYBOARD_BRIGHT.getValue(), lastWakeLockLevel(app));

            power.acquire();
            assertEquals(ScreenPowerController.ScreenState.SCREEN_AND_KEYBOARD_OFF.getValue(), lastWakeLockLevel(app));
            heard.clear();
            power.refresh();
            power.release();
            HomeScreenHost.await("the screen is bright again", () -> heard.contains(ScreenPowerController.ScreenState.SCREEN_AND_KEYBOARD_BRIGHT));

            // a sleep window from an hour ago to an hour ahead, a restart allowed at once, and a daily reboot 12 h ahead
            Configuration2 settings = HomeScreenHost.loadSettings(RoboGuice.getInjector(app).getInstance(ConfigManager.class));
            Document doc = settings.getDocument();
            Calendar now = Calendar.getInstance();
            int minutes = now.get(Calendar.HOUR_OF_DAY) * 60 + now.get(Calendar.MINUTE);
            Element window = (Element) doc.getElementsByTagName("DailySleepMode").item(0);
            window.setAttribute("enabled", "true");
            ((Element) window.getElementsByTagName("Sleep").item(0)).getElementsByTagName("Time").item(0)
                    .setTextContent(String.valueOf((minutes + 1440 - 60) % 1440 * 60));
            ((Element) window.getElementsByTagName("Wake").item(0)).getElementsByTagName("Time").item(0)
                    .setTextContent(String.valueOf((minutes + 60) % 1440 * 60));
            ((Element) doc.getElementsByTagName("LanraRiaRestart").item(0)).setAttribute("enabled", "true");
            Element reboot = (Element) doc.getElementsByTagName("SystemRestart").item(0);
            reboot.setAttribute("enabled", "true");
            reboot.getElementsByTagName("Time").item(0).setTextContent(String.valueOf((minutes + 720) % 1440 * 60));

            heard.clear();
            power.release();
            HomeScreenHost.await("the sleep window applies", () -> heard.contains(ScreenPowerController.ScreenState.SCREEN_AND_KEYBOARD_OFF));
            assertEquals(ScreenPowerController.ScreenState.SCREEN_AND_KEYBOARD_OFF.getValue(), lastWakeLockLevel(app));

            power.notifyRestartOpportunity();
            assertTrue(heard.contains("restart"));

            // the reboot's timer task, run now: only while the browser runs does "reboot" go to the root shell
            TimerTask rebootTask = onlyTask(((LanraRiaPowerManager) power).restartTimer);
            rebootTask.run();
            assertEquals("as root: reboot", HomeScreenHost.nextShellCommand(app));
            home.pause().stop().destroy();
            rebootTask.run();
            assertNull(HomeScreenHost.nextShellCommand(app));
        } finally {
            ((LanraRiaPowerManager) power).restartTimer.cancel();
            EventBus.unregister(this);
            HomeScreenHost.endProcess(app);
        }
    }
}
