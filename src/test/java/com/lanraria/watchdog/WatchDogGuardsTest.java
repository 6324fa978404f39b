package com.lanraria.watchdog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import app.settings.XmlConfiguration;

import com.google.inject.AbstractModule;
import com.lanraria.core.HomeController;
import com.lanraria.core.LanraRiaAccessibilityService;
import com.lanraria.core.WatchDogService2;
import com.lanraria.events.EventBus;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.util.ProcessManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.time.Duration;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class WatchDogGuardsTest {
    WatchDogService service;
    WatchDogSettings settings;
    final Intent launchIntent = new Intent("com.lanraria.LAUNCH").setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    final HomeController home = new HomeController() {
        public void enableHomeless() {}
        public void enableLanraRia() {}
        public void disableAll() {}
        public Intent getHomeIntent() { return null; }
        public Intent getLaunchIntent() { return launchIntent; }
    };

    static WatchDogSettings settings(Context context, String watchDog, String orientation) throws Exception {
        String xml = "<LanraRiaConfiguration><System><Orientation><Choices choice=\"" + orientation + "\"/></Orientation>"
                + "<WatchDog>" + watchDog + "</WatchDog></System></LanraRiaConfiguration>";
        return new WatchDogSettings(context, new XmlConfiguration(new ByteArrayInputStream(xml.getBytes()), null));
    }

    @Before
    public void setUp() throws Exception {
        service = Robolectric.buildService(WatchDogService.class).get();
        settings = settings(service, "<ApplicationGracePeriod>30000</ApplicationGracePeriod><MaxLastPongAge>15000</MaxLastPongAge>"
                + "<EnableWlan>true</EnableWlan>", "VerticalFormat");
    }

    private List<View> windows() {
        shadowOf(Looper.getMainLooper()).idle();
        return ((ShadowWindowManagerImpl) Shadow.extract(service.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    @Test
    public void disconnectWatchdogKillsSilentAppAfterGraceAndRelaunchesItUnlessAskedToWait() throws Exception {
        WatchDogService2 binder = WatchDogService2.WatchDogServiceStub.asInterface(service.onBind(new Intent()));
        binder.watchProcess(Integer.MAX_VALUE - 1);
        binder.heartbeat();
        DisconnectWatchdog watchdog = new DisconnectWatchdog(service, new ProcessManager(service), settings, home);
        watchdog.run();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(20));
        watchdog.run();
        assertNull(shadowOf(service).getNextStartedActivity());

        // the app asks the watchdog to wait
        service.sendBroadcast(new Intent("com.lanraria.android.watchdog.WAIT").setPackage(service.getPackageName())
                .putExtra("waitUntil", SystemClock.uptimeMillis() + 20000));
        shadowOf(Looper.getMainLooper()).idle();
        ShadowSystemClock.advanceBy(Duration.ofSeconds(15));
        watchdog.run();
        assertNull(shadowOf(service).getNextStartedActivity());

        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        watchdog.run();
        assertTrue(ShadowProcess.wasKilled(Integer.MAX_VALUE - 1));
        assertTrue(new File(service.getFilesDir(), "killed").exists());
        assertTrue(shadowOf(service).getNextStartedActivity().hasCategory(Intent.CATEGORY_HOME));

        // a heartbeat keeps it alive
        ShadowSystemClock.advanceBy(Duration.ofSeconds(40));
        binder.heartbeat();
        watchdog.run();
        assertNull(shadowOf(service).getNextStartedActivity());
        watchdog.destroy();
    }

    @Test
    public void homeActivityWatchdogRelaunchesHomeWhenAppHasNoTask() {
        HomeActivityWatchdog watchdog = new HomeActivityWatchdog(service, settings);
        watchdog.run();
        Intent started = shadowOf(service).getNextStartedActivity();
        assertTrue(started.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void forbiddenAppIsCoveredAndAllowedTaskRestored() {
        UsageStatsManager usage = (UsageStatsManager) service.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        shadowOf(usage).addUsageStats(0, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName("com.example.game").setLastTimeUsed(now - 100).setTotalTimeInForeground(5000)
                .setFirstTimeStamp(now - 10000).setLastTimeStamp(now).build());
        ForbiddenAppGuard guard = new ForbiddenAppGuard(service, settings, home);
        guard.run();
        assertEquals(1, windows().size());
        assertEquals("com.lanraria.LAUNCH", shadowOf(service).getNextStartedActivity().getAction());

        shadowOf(usage).addUsageStats(0, ShadowUsageStatsManager.UsageStatsBuilder.newBuilder()
                .setPackageName(service.getPackageName()).setLastTimeUsed(now + 500).setTotalTimeInForeground(5000)
                .setFirstTimeStamp(now - 10000).setLastTimeStamp(now + 500).build());
        guard.run();
        assertEquals(0, windows().size());
    }

    @Test
    public void rotationLockEnforcesConfiguredOrientationAndRestoresOnDestroy() throws Exception {
        Settings.System.putInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        RotationLockComponent lock = new RotationLockComponent(service, settings);
        assertEquals(0, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        Settings.System.putInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION, 1);
        lock.run();
        assertEquals(0, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
        lock.destroy();
        assertEquals(1, Settings.System.getInt(service.getContentResolver(), Settings.System.ACCELEROMETER_ROTATION));
    }

    @Test
    public void statusBarComponentActsOnAccessibilityEventsFromTheAccessibilityService() {
        RoboGuice.setUseAnnotationDatabases(false);
        Application app = RuntimeEnvironment.getApplication();
        RoboGuice.getOrCreateBaseApplicationInjector(app, RoboGuice.DEFAULT_STAGE, RoboGuice.newDefaultRoboModule(app),
                new AbstractModule() {
                    @Override
                    protected void configure() {
                        bind(EventBusDispatcher.class).toInstance(EventBus.getDefaultBus());
                    }
                });
        LanraRiaAccessibilityService accessibility = Robolectric.buildService(LanraRiaAccessibilityService.class).create().get();
        WifiManager wifi = (WifiManager) service.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        StatusBarComponent component = new StatusBarComponent(service, EventBus.getDefaultBus(), settings);
        assertEquals(1, windows().size());

        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_VIEW_SCROLLED));
        assertFalse(wifi.isWifiEnabled());
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertTrue(wifi.isWifiEnabled());

        // the power menu is closed again
        service.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "globalactions"));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(service).getBroadcastIntents().stream().filter(i -> Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(i.getAction())).count() > 1);

        component.destroy();
        assertEquals(0, windows().size());
        wifi.setWifiEnabled(false);
        accessibility.onAccessibilityEvent(AccessibilityEvent.obtain(AccessibilityEvent.TYPE_WINDOW_STATE_CHANGED));
        assertFalse(wifi.isWifiEnabled());
    }

    @Test
    public void cornerCircleOnTheGestureOverlayOpensHomeWithEscapeAction() {
        GestureComponent component = new GestureComponent(service, home);
        GestureOverlayView overlay = (GestureOverlayView) windows().get(0);
        DisplayMetrics metrics = service.getResources().getDisplayMetrics();
        float[][] corners = {{1, 1}, {metrics.widthPixels - 1, 1}, {metrics.widthPixels - 1, metrics.heightPixels - 1},
                {1, metrics.heightPixels - 1}};
        for (int i = 0; i < 3; i++)
            overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, corners[i][0], corners[i][1], 0));
        assertNull(shadowOf(service).getNextStartedActivity());
        overlay.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_OUTSIDE, corners[3][0], corners[3][1], 0));
        assertEquals("com.lanraria.android.ESCAPE_GESTURE_DETECTED", shadowOf(service).getNextStartedActivity().getAction());
        component.destroy();
        assertEquals(0, windows().size());
    }

    @Test
    public void anrKillerKillsWhitelistedProcessesOfTheTraces() throws Exception {
        File traces = new File("/data/anr/traces.txt");
        boolean madeData = !new File("/data").exists(), madeDir = traces.getParentFile().mkdirs();
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
        Files.write(traces.toPath(), ("----- pid 2147483000 at " + time + " -----\nCmd line: " + service.getPackageName()
                + ":web\n\"main\" prio=5 tid=1 Blocked\n----- end 2147483000 -----\n"
                + "----- pid 2147483001 at " + time + " -----\nCmd line: com.example.game\n----- end 2147483001 -----\n").getBytes());
        try {
            AnrKiller killer = new AnrKiller(service, new ProcessManager(service), settings);
            service.sendBroadcast(new Intent("android.intent.action.ANR"));
            shadowOf(Looper.getMainLooper()).idle();
            assertTrue(ShadowProcess.wasKilled(2147483000));
            assertFalse(ShadowProcess.wasKilled(2147483001));
            killer.destroy();
        } finally {
            traces.delete();
            if (madeDir)
                traces.getParentFile().delete();
            if (madeData)
                new File("/data").delete();
        }
    }

    @Test
    public void memoryWatchdogKillsTheAppInTheBackgroundWhenMemoryIsLow() throws Exception {
        ShadowSystemClock.advanceBy(Duration.ofSeconds(100));
        MemoryWatchdog watchdog = new MemoryWatchdog(service, new ProcessManager(service), settings);
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = watchdog.baselineMemory / 2;
        shadowOf((ActivityManager) service.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        watchdog.run();
        assertEquals(0, watchdog.lastKillTime);

        // below the absolute threshold, but the app is in the foreground
        watchdog = new MemoryWatchdog(service, new ProcessManager(service),
                settings(service, "<MemoryThresholdAbsolute>" + watchdog.baselineMemory + "</MemoryThresholdAbsolute>", "VerticalFormat"));
        WatchDogService2 binder = WatchDogService2.WatchDogServiceStub.asInterface(service.onBind(new Intent()));
        binder.resume();
        watchdog.run();
        assertEquals(0, watchdog.lastKillTime);
        binder.suspend();
        watchdog.tickCount = 0;
        watchdog.run();
        assertEquals(SystemClock.uptimeMillis(), watchdog.lastKillTime);
    }
}
