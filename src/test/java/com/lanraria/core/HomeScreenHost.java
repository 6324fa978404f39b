package com.lanraria.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.admin.DeviceAdminInfo;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.lanraria.events.EventBus;
import com.lanraria.watchdog.WatchDogService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDevicePolicyManager;
import org.robolectric.shadows.ShadowSettings;

import roboguice.RoboGuice;

/**
 * What the device gives the home screen once the set-up wizard is through: LanraRia is an active
 * device admin with the policies its device_admin.xml asks for, may draw over other apps, and its
 * watchdog service runs.
 */
public final class HomeScreenHost {
    private HomeScreenHost() {
    }

    public static void setUpDevice(Application app) {
        ComponentName admin = new ComponentName(app, LanraRiaApplication.DeviceAdminReceiver.class);
        ShadowDevicePolicyManager policies = shadowOf(app.getSystemService(DevicePolicyManager.class));
        policies.setActiveAdmin(admin);
        for (int policy : new int[] {DeviceAdminInfo.USES_POLICY_LIMIT_PASSWORD, DeviceAdminInfo.USES_POLICY_RESET_PASSWORD,
                DeviceAdminInfo.USES_POLICY_FORCE_LOCK, DeviceAdminInfo.USES_POLICY_WIPE_DATA}) {
            policies.grantPolicy(admin, policy);
        }
        ShadowSettings.setCanDrawOverlays(true);
        // the device binds the program to its own watchdog service
        Intent watchDog = new Intent(app, WatchDogService.class);
        watchDogService = Robolectric.buildService(WatchDogService.class, watchDog).create();
        shadowOf(app).setComponentNameAndServiceForBindService(watchDog.getComponent(), watchDogService.get().onBind(watchDog));
    }

    /** The device's watchdog service, as setUpDevice made it. */
    public static WatchDogService watchDog() {
        return watchDogService.get();
    }

    private static final List<ActivityController<?>> started = new ArrayList<>();
    private static ServiceController<WatchDogService> watchDogService;

    /** Starts the home screen as the launcher's hand-over does. */
    public static ActivityController<LanraRiaActivity> startHomeScreen() {
        ActivityController<LanraRiaActivity> home = Robolectric.buildActivity(LanraRiaActivity.class).setup();
        started.add(home);
        return home;
    }

    /**
     * Ends what the test started, as the end of the process would: the home screens leave the
     * bus, and the program's executor (where quitting schedules System.exit) stops, its work done,
     * so that no callback of this test reaches a later one.
     */
    public static void endProcess(Application app) {
        try {
            for (ActivityController<?> activity : started) {
                if (!activity.get().isDestroyed()) {
                    activity.pause().stop().destroy();
                }
            }
        } finally {
            for (ActivityController<?> activity : started) {
                EventBus.getDefaultBus().unregister(activity.get());
            }
            started.clear();
            if (watchDogService != null) {
                watchDogService.destroy();
                watchDogService = null;
            }
            ScheduledExecutorService executor = RoboGuice.getInjector(app).getInstance(ScheduledExecutorService.class);
            executor.shutdownNow();
            try {
                assertTrue("the program's work ends", executor.awaitTermination(30, TimeUnit.SECONDS));
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Runs the main looper while the program's worker threads go on, until the condition holds. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting until " + what, System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }

    /**
     * The next command that the program handed to the shell service, "as root: " before a root
     * one, or null. The intent is only read: no ShellService runs it (the machine's su is real).
     */
    public static String nextShellCommand(Application app) {
        Intent service = nextShellRequest(app);
        return service == null ? null : (service.getBooleanExtra(ShellService.extraNeedsRoot, false) ? "as root: " : "")
                + service.getStringExtra(ShellService.extraCommandLine);
    }

    /**
     * The next intent that ShellExecutor started for the shell service, or null; the services that
     * other components started in between are passed over.
     */
    public static Intent nextShellRequest(Application app) {
        for (Intent service; (service = shadowOf(app).getNextStartedService()) != null; ) {
            if (ShellService.actionExecuteCommand.equals(service.getAction())) {
                return service;
            }
        }
        return null;
    }

    /** Loads the settings through the program's ConfigManager and waits for them. */
    public static Configuration2 loadSettings(ConfigManager configurations) throws InterruptedException {
        AtomicReference<Configuration2> settings = new AtomicReference<>();
        configurations.loadSettings(new ConfigManager.LoadCallback() {
            @Override
            public void onLoaded(Configuration2 loaded) {
                settings.set(loaded);
            }

            @Override
            public void onError(Exception e) {
            }
        });
        await("the settings load", () -> settings.get() != null);
        return settings.get();
    }
}
