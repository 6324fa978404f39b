/*
 * Counts application starts in SharedPreferences to detect restart loops. It also keeps the uptime
 * of the last start in memory to tell whether a restart is acceptable now. recordStart increments
 * the stored count and stamps the time, resetCounter sets the count to zero, and disabling stops
 * restart opportunities from being reported.
 */
package com.lanraria.core;

import android.content.SharedPreferences;
import android.os.SystemClock;

import com.google.inject.Inject;

public class StartCounter {

    long lastStartMillis = 0;
    boolean counterDisabled = false;
    SharedPreferences preferences;
    /**
     * Static, so every instance in the process serialises its read-modify-write of the shared
     * counter.
     */
    static final Object lock = new Object();

    @Inject
    public StartCounter(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public boolean isDisabled() {
        return counterDisabled;
    }

    public boolean isRestartLoop() {
        int counter = preferences.getInt("com.lanraria.core.StartCounter.COUNTER", 0);
        // True from the sixth recorded start without a reset onward.
        return counter > 5;
    }

    public boolean isRestartOpportunity() {
        if (counterDisabled)
            return false;
        long now = SystemClock.uptimeMillis();
        // Example: with a start recorded at uptime 5000 ms, this is true only once uptime passes
        // 25000 ms; with no start recorded the base is 0.
        if (now > this.lastStartMillis + 20 * 1000)
            return true;
        return false;
    }

    public void resetCounter() {
        synchronized (lock) {
            SharedPreferences.Editor editor;
            // commit can return false, so the edit is rebuilt and retried until it is written.
            do
            {
                editor = preferences.edit();
                editor.putInt("com.lanraria.core.StartCounter.COUNTER", 0);
            } while(!editor.commit());
        }
    }

    public void disableAndReset() {
        disable(true);
    }

    public void disable(boolean reset) {
        this.counterDisabled = true;
        // disable(false) only stops restart opportunities; the stored count and isRestartLoop are
        // left as they are.
        if (reset)
            resetCounter();
    }

    public void recordStart() {
        synchronized (lock) {
            this.lastStartMillis = SystemClock.uptimeMillis();
            SharedPreferences.Editor editor;
            do
            {
                editor = preferences.edit();
                editor.putInt("com.lanraria.core.StartCounter.COUNTER", preferences.getInt("com.lanraria.core.StartCounter.COUNTER", 0) + 1);
            } while(!editor.commit());
        }
    }
}
