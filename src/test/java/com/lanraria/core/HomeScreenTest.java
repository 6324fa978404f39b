package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.app.AlarmManager;
import android.content.Intent;
import android.net.Uri;
import android.nfc.NfcAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import app.settings.ConfigManager;
import security.password.PasswordHasher;

import com.lanraria.android.full.R;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.HomeEvent;
import com.lanraria.events.LanraRiaCommandEvent;
import com.lanraria.events.LanraRiaCommandExecutedEvent;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.objectmodel.Page;
import com.lanraria.watchdog.WatchDogService;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.w3c.dom.Document;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowSystemClock;

import roboguice.RoboGuice;

/**
 * The home screen as the program starts it: settings and auto-config load, the root app runs in
 * app_root, and the start counts as finished.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        HomeScreenHost.setUpDevice(app);
    }

    @After
    public void endTheProcess() {
        HomeScreenHost.endProcess(app);
    }

    <T> T inject(Class<T> type) {
        return RoboGuice.getInjector(app).getInstance(type);
    }

    @Test
    public void runsTheRootAppAndSeedsThePasswordFromAutoConfig() throws Exception {
        try (FileWriter autoConfig = new FileWriter(new File(app.getFilesDir(), "auto-config.ini"))) {
            autoConfig.write("password=open sesame\n");
        }
        // a settings file with some settings only, as the program starts: default.skcfg fills the rest
        ConfigManager configurations = inject(ConfigManager.class);
        HomeScreenHost.await("the settings file is made", () -> configurations.getSettingsFile().exists());
        Files.write(configurations.getSettingsFile().toPath(),
                "<LanraRiaConfiguration><System><Nfc>true</Nfc></System></LanraRiaConfiguration>".getBytes());
        configurations.clearCache();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putInt("com.lanraria.core.StartCounter.COUNTER", 3).commit();

        ActivityController<LanraRiaActivity> home = HomeScreenHost.startHomeScreen();
        RootAppHolder rootApps = inject(RootAppHolder.class);
        HomeScreenHost.await("the root app runs", () -> rootApps.get() != null);

        ViewGroup appRoot = home.get().findViewById(R.id.app_root);
        assertTrue(appRoot.getChildCount() > 0);
        // the start stays counted, and the watchdog gets no heartbeat, until the root app is ready
        WatchDogService watchDog = HomeScreenHost.watchDog();
        HomeScreenHost.await("the home screen reports to its watchdog", () -> watchDog.getForegroundPid() == android.os.Process.myPid());
        Thread.sleep(1500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, watchDog.getLastHeartbeat());
        assertEquals(4, preferences.getInt("com.lanraria.core.StartCounter.COUNTER", -1));
        new Page(RoboGuice.getInjector(app), rootApps.get()).result("apps.current.ready");
        HomeScreenHost.await("the watchdog gets a heartbeat", () -> watchDog.getLastHeartbeat() > 0);
        assertEquals(0, preferences.getInt("com.lanraria.core.StartCounter.COUNTER", -1));
        assertFalse(new File(app.getFilesDir(), "auto-config.ini").exists());

        // the seeded password is stored as its hash in the settings file
        Document settings = ConfigManager.parseSkConfig(inject(ConfigManager.class).getSettingsFile());
        String hash = settings.getElementsByTagName("DefinePassword").item(0).getTextContent().trim();
        assertNotNull(hash);
        assertTrue(inject(PasswordHasher.class).verify(hash, "open sesame"));
        // beside the file's own settings
        assertEquals("true", settings.getElementsByTagName("Nfc").item(0).getTextContent());
    }

    void seedPassword(String password) throws Exception {
        try (FileWriter autoConfig = new FileWriter(new File(app.getFilesDir(), "auto-config.ini"))) {
            autoConfig.write("password=" + password + "\n");
        }
    }

    void unlockWith(LanraRiaActivity home, String password) {
        inject(EventBusDispatcher.class).post(new QuitEvent(this, true));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.unlock).getVisibility());
        ((EditText) home.findViewById(R.id.current_password)).setText(password);
        home.findViewById(R.id.unlock_btn).performClick();
    }

    @Test
    public void afterSixUnfinishedStartsTheEmergencyScreenOpensOnlyToThePassword() throws Exception {
        seedPassword("open sesame");
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        preferences.edit().putInt("com.lanraria.core.StartCounter.COUNTER", 5).commit();

        ActivityController<LanraRiaActivity> controller = HomeScreenHost.startHomeScreen();
        LanraRiaActivity home = controller.get();
        HomeScreenHost.await("the emergency screen shows", () -> home.findViewById(R.id.unlock_btn) != null);
        assertEquals(View.GONE, home.findViewById(R.id.unlock).getVisibility());

        // a second later the void activity starts over it and ends at once, so the screen stays in use
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Intent voidActivity = shadowOf(home).getNextStartedActivity();
        assertEquals(VoidActivity.class.getName(), voidActivity.getComponent().getClassName());
        controller.pause();
        assertTrue(Robolectric.buildActivity(VoidActivity.class, voidActivity).setup().get().isFinishing());
        controller.resume();

        unlockWith(home, "guess");
        HomeScreenHost.await("the wrong password is refused", () -> home.findViewById(R.id.unlock).getVisibility() == View.GONE);
        assertFalse(home.isFinishing());

        unlockWith(home, "open sesame");
        HomeScreenHost.await("LanraRia quits", () -> home.isFinishing());
        assertEquals(0, preferences.getInt("com.lanraria.core.StartCounter.COUNTER", -1));
    }

    final List<Object> heard = new ArrayList<>();

    @Subscribe
    public void onCommand(LanraRiaCommand command) {
        heard.add(command.getCommand() + " " + command.getParams());
    }

    @Subscribe
    public void onExecuted(LanraRiaCommandExecutedEvent executed) {
        heard.add("executed by " + executed.getSource().getClass().getSimpleName());
    }

    @Test
    public void commandsNeedThePasswordAndAreAnswered() throws Exception {
        seedPassword("open sesame");
        LanraRiaActivity home = HomeScreenHost.startHomeScreen().get();
        RootAppHolder rootApps = inject(RootAppHolder.class);
        HomeScreenHost.await("the root app runs", () -> rootApps.get() != null);
        EventBusDispatcher bus = inject(EventBusDispatcher.class);
        bus.register(this);
        try {
            Intent wrong = new Intent("com.lanraRia.intent.action.COMMAND").putExtra("password", "guess")
                    .putExtra("command", "lanraRia.apps.browser.navigate").putExtra("p0", "https://example.org/");
            app.sendBroadcast(wrong);
            Intent right = new Intent(wrong).putExtra("password", "open sesame");
            app.sendBroadcast(right);
            HomeScreenHost.await("the command arrives", () -> !heard.isEmpty());
            assertEquals("lanraRia.apps.browser.navigate [https://example.org/]", heard.get(0));

            // a new password takes over from the old one, in the settings file too
            Intent change = new Intent(right).putExtra("command", "lanraRia.changePassword").putExtra("newPassword", "new door");
            app.sendBroadcast(change);
            HomeScreenHost.await("the password changes", () -> heard.size() == 2);
            heard.clear();
            app.sendBroadcast(new Intent(right).putExtra("p0", "https://old.example/"));
            app.sendBroadcast(new Intent(right).putExtra("password", "new door"));
            HomeScreenHost.await("the command with the new password arrives", () -> !heard.isEmpty());
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertEquals(List.of("lanraRia.apps.browser.navigate [https://example.org/]"), heard);
            Document settings = ConfigManager.parseSkConfig(inject(ConfigManager.class).getSettingsFile());
            assertTrue(inject(PasswordHasher.class).verify(settings.getElementsByTagName("Password").item(0).getTextContent(), "new door"));
            // the old password back, in memory and in the file, before the program quits
            app.sendBroadcast(new Intent(change).putExtra("password", "new door").putExtra("newPassword", "open sesame"));
            HomeScreenHost.await("the password changes back", () -> heard.size() == 2);

            Bundle params = new Bundle();
            bus.post(new LanraRiaCommandEvent(this, "lanraRia.quit", params));
            HomeScreenHost.await("LanraRia quits", () -> home.isFinishing());
            assertEquals("executed by LanraRiaActivity", heard.get(heard.size() - 1));
        } finally {
            bus.unregister(this);
        }
    }

    @Subscribe
    public void onQuit(QuitEvent quit) {
        heard.add(quit.getShowEscDialog() ? "escape dialog" : "quit");
    }

    @Subscribe
    public void onHome(HomeEvent home) {
        heard.add("home");
    }

    @Test
    public void fiveHomePressesRaiseTheEscapeDialogAndLinksOpenInTheApps() throws Exception {
        ActivityController<LanraRiaActivity> home = HomeScreenHost.startHomeScreen();
        RootAppHolder rootApps = inject(RootAppHolder.class);
        HomeScreenHost.await("the root app runs", () -> rootApps.get() != null);
        EventBusDispatcher bus = inject(EventBusDispatcher.class);
        bus.register(this);
        try {
            ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
            Intent homeButton = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME);
            for (int i = 0; i < 5; i++) {
                home.newIntent(homeButton);
                ShadowSystemClock.advanceBy(Duration.ofMillis(400));
            }
            assertEquals(List.of("home", "home", "home", "home", "escape dialog"), heard);

            heard.clear();
            home.newIntent(new Intent("com.lanraria.android.ESCAPE_GESTURE_DETECTED"));
            assertEquals(List.of("escape dialog"), heard);

            heard.clear();
            home.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("https://example.org/")));
            HomeScreenHost.await("the link is handed on", () -> heard.size() == 2);
            assertEquals(List.of("lanraRia.apps.browser.navigate [https://example.org/]",
                    "lanraRia.apps.fullscreen.navigate [https://example.org/]"), heard);

            // NFC is off in the default settings
            heard.clear();
            home.newIntent(new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED, Uri.parse("https://example.org/")));
            shadowOf(android.os.Looper.getMainLooper()).idle();
            assertTrue(heard.isEmpty());
        } finally {
            bus.unregister(this);
        }
    }

    @Test
    public void restartSetsAnAlarmForTheLauncherAndEnds() throws Exception {
        seedPassword("open sesame");
        inject(HomeController.class).enableLanraRia();
        LanraRiaActivity home = HomeScreenHost.startHomeScreen().get();
        RootAppHolder rootApps = inject(RootAppHolder.class);
        HomeScreenHost.await("the root app runs", () -> rootApps.get() != null);

        app.sendBroadcast(new Intent("com.lanraRia.intent.action.COMMAND").putExtra("password", "open sesame")
                .putExtra("command", "lanraRia.restart"));
        HomeScreenHost.await("LanraRia ends", () -> home.isFinishing());
        AlarmManager alarms = app.getSystemService(AlarmManager.class);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertNotNull(alarm);
        Intent relaunch = shadowOf(alarm.operation).getSavedIntent();
        assertEquals(LanraRiaActivity.class.getName(), relaunch.getComponent().getClassName());
    }
}
