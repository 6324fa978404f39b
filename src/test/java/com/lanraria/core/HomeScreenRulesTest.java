package com.lanraria.core;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.preference.PreferenceManager;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * The rules under the home screen: more than five unfinished starts open the emergency screen, and
 * five home presses within three seconds raise the escape dialog.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeScreenRulesTest {

    @Test
    public void sixUnfinishedStartsAreARestartLoopUntilAStartFinishes() {
        Application app = RuntimeEnvironment.getApplication();
        StartCounter counter = new StartCounter(PreferenceManager.getDefaultSharedPreferences(app));
        for (int i = 0; i < 5; i++) {
            counter.recordStart();
        }
        assertFalse(counter.isRestartLoop());

        // a new process reads the same count
        StartCounter nextProcess = new StartCounter(PreferenceManager.getDefaultSharedPreferences(app));
        nextProcess.recordStart();
        assertTrue(nextProcess.isRestartLoop());

        nextProcess.resetCounter();
        assertFalse(counter.isRestartLoop());
        // a shutdown within 20 s of the start is no chance to restart; later it is, unless disabled
        assertFalse(nextProcess.isRestartOpportunity());
        ShadowSystemClock.advanceBy(Duration.ofSeconds(21));
        assertTrue(nextProcess.isRestartOpportunity());
        nextProcess.disable(false);
        assertFalse(nextProcess.isRestartOpportunity());
    }

    @Test
    public void onlyFiveHomePressesWithinThreeSecondsCount() {
        RateLimiter homeTaps = new RateLimiter(5, 3000);
        ShadowSystemClock.advanceBy(Duration.ofSeconds(10));
        for (int i = 0; i < 4; i++) {
            assertFalse(homeTaps.tryAcquire());
            ShadowSystemClock.advanceBy(Duration.ofMillis(500));
        }
        assertTrue(homeTaps.tryAcquire());

        ShadowSystemClock.advanceBy(Duration.ofMillis(2600));
        assertFalse(homeTaps.tryAcquire());
    }
}
