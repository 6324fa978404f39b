package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.util.ReflectionHelpers;

/**
 * The wake-lock service holds the lock of the screen state it is sent, and wakes a dark screen.
 */
@RunWith(RobolectricTestRunner.class)
public class WakeLockServiceTest {

    private static Intent screen(ScreenPowerController.ScreenState state) {
        return new Intent(WakeLockService.screenConfigurationAction)
                .putExtra(WakeLockService.extraScreenConfiguration, state.getValue());
    }

    @Test
    public void holdsTheLockOfTheRequestedStateAndReleasesItForDefault() {
        ServiceController<WakeLockService> service = Robolectric.buildService(WakeLockService.class).create();

        service.withIntent(screen(ScreenPowerController.ScreenState.SCREEN_AND_KEYBOARD_BRIGHT)).startCommand(0, 1);
        PowerManager.WakeLock bright = ShadowPowerManager.getLatestWakeLock();
        assertTrue(bright.isHeld());
        assertEquals(PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE,
                (int) ReflectionHelpers.getField(bright, "mFlags"));

        service.withIntent(screen(ScreenPowerController.ScreenState.SCREEN_AND_KEYBOARD_OFF)).startCommand(0, 2);
        PowerManager.WakeLock cpuOnly = ShadowPowerManager.getLatestWakeLock();
        assertNotSame(bright, cpuOnly);
        assertFalse(bright.isHeld());
        assertEquals(PowerManager.PARTIAL_WAKE_LOCK, (int) ReflectionHelpers.getField(cpuOnly, "mFlags"));
        assertTrue(cpuOnly.isHeld());

        service.withIntent(screen(ScreenPowerController.ScreenState.DEFAULT)).startCommand(0, 3);
        assertFalse(cpuOnly.isHeld());
    }

    @Test
    public void wakesADarkScreenUntilItIsOn() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIsInteractive(false);
        ServiceController<WakeLockService> service = Robolectric.buildService(WakeLockService.class).create();

        service.withIntent(new Intent(WakeLockService.wakeUpAction)).startCommand(0, 1);
        PowerManager.WakeLock forced = ShadowPowerManager.getLatestWakeLock();
        assertTrue(forced.isHeld());

        app.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(forced.isHeld());
    }
}
