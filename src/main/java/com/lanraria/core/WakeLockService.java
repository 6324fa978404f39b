/*
 * Android service that holds one wake lock matching the requested screen state and, separately, a
 * dim lock that turns the screen on. Intents choose what happens: the configuration action sets a
 * ScreenState from an int extra, the wake-up action forces the screen on, and a null intent falls
 * back to a partial lock. The forced lock is dropped when the screen-on broadcast arrives, and
 * onDestroy releases both locks.
 */
package com.lanraria.core;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.IBinder;
import android.os.PowerManager;

import com.lanraria.core.ScreenPowerController.ScreenState;
import com.lanraria.util.Log;

public class WakeLockService extends Service {

    public static String wakeUpAction = "com.lanraria.android.WakeLockService.ACTION_WAKE_UP";
    public static String screenConfigurationAction = "com.lanraria.android.WakeLockService.ACTION_SET_SCREEN_CONFIGURATION";
    public static String extraScreenConfiguration = "com.lanraria.android.WakeLockService.EXTRA_SCREEN_CONFIGURATION";

    /**
     * Null until the first setState; in the DEFAULT state no lock is held.
     */
    ScreenState state;
    PowerManager.WakeLock wakeLock;

    private BroadcastReceiver screenOnReceiver;
    private PowerManager.WakeLock forcedWakeLock;

    /**
     * Does nothing when the state is unchanged. Otherwise it releases the old lock before creating
     * a new one of the matching level, so the two are never both held.
     */
    private void setState(ScreenState state) {
        if (this.state == state)
            return;
        android.util.Log.i(Log.AppNames.lanraRiaAndroid, String.format("State changed: %s", state.name()));
        this.state = state;
        final PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        if (wakeLock != null && wakeLock.isHeld())
            wakeLock.release();
        switch (state) {
            case SCREEN_AND_KEYBOARD_BRIGHT:
                android.util.Log.d("WakeLockService", "setting wake lock: PowerManager.FULL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");
                wakeLock = pm.newWakeLock(PowerManager.FULL_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                        "WakeLockService");
                break;
            case SCREEN_BRIGHT_KEYBOARD_OFF:
                android.util.Log.d("WakeLockService", "setting wake lock: PowerManager.SCREEN_BRIGHT_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                        "WakeLockService");
                break;
            case SCREEN_DIMMED_KEYBOARD_OFF:
                android.util.Log.d("WakeLockService", "setting wake lock: PowerManager.SCREEN_DIM_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP | PowerManager.ON_AFTER_RELEASE");
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                        | PowerManager.ACQUIRE_CAUSES_WAKEUP
                        | PowerManager.ON_AFTER_RELEASE,
                        "WakeLockService");
                break;
            case SCREEN_AND_KEYBOARD_OFF:
                android.util.Log.d("WakeLockService", "setting wake lock: PowerManager.PARTIAL_WAKE_LOCK");
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "WakeLockService");
                break;
            default:
                // DEFAULT leaves wakeLock null, so no state lock is held after it.
                wakeLock = null;
                break;
        }
        if (wakeLock != null) {
            // Not reference-counted, so a single release in a later setState frees it, however
            // often it was acquired.
            wakeLock.setReferenceCounted(false);
            wakeLock.acquire();
        }
    }

    /**
     * Does nothing while the screen is on. Otherwise it replaces any held forced lock with a dim
     * lock whose acquire wakes the screen and which keeps it on for a short time after release.
     */
    public void forceWakeUp() {
        android.util.Log.i(Log.AppNames.lanraRiaAndroid, "Forced wakeup.");
        PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
        if (pm.isScreenOn())
            return;
        if (forcedWakeLock != null && forcedWakeLock.isHeld())
            forcedWakeLock.release();
        forcedWakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK
                | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE,
                "WakeLockService");
        forcedWakeLock.acquire();
    }

    @Override
    public void onCreate() {
        screenOnReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The screen-on event ends the forced wake-up: the lock is released and cleared,
                // so a later forceWakeUp starts fresh.
                if (forcedWakeLock != null) {
                    forcedWakeLock.release();
                    forcedWakeLock = null;
                }
            }
        };
        registerReceiver(screenOnReceiver, new IntentFilter(Intent.ACTION_SCREEN_ON));
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Setting DEFAULT releases the state lock without taking a new one.
        setState(ScreenState.DEFAULT);
        if (forcedWakeLock != null) {
            forcedWakeLock.release();
        }
        unregisterReceiver(screenOnReceiver);
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = null;
        if (intent != null) {
            action = intent.getAction();
        }
        // The system passes a null intent when it restarts a sticky service, which here results in
        // a partial lock.
        if (intent == null) {
            setState(ScreenState.SCREEN_AND_KEYBOARD_OFF);
        } else if (action != null && action.equals(screenConfigurationAction)) {
            // A missing extra is read as 50, which fromValue maps to DEFAULT unless it equals one
            // of the four lock levels.
            setState(ScreenState.fromValue(intent.getIntExtra(extraScreenConfiguration, 50)));
        } else if (action != null && action.equals(wakeUpAction)) {
            forceWakeUp();
        }
        // 1 is START_STICKY, which asks the system to restart the service, with a null intent,
        // after it is killed.
        return 1;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; the service is driven by start intents.
        return null;
    }
}
