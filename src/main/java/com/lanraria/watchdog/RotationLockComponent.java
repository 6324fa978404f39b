/*
 * Locks the system auto-rotate setting to a value derived from the configured orientation. The
 * constructor saves the current value and writes the target, every sixteenth run writes the target
 * again to undo changes made meanwhile, and destroy writes the saved value back. From Android M
 * on, without permission to write system settings, the component disables itself and all three
 * steps do nothing.
 */
package com.lanraria.watchdog;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.provider.Settings;

import com.lanraria.util.Log;

/**
 * Enforces the screen orientation.
 */
public class RotationLockComponent implements WatchDogComponent {

    /**
     * Written back by destroy; stays 1 if the setting cannot be read.
     */
    int originalRotation = 1;
    // -1 leaves the rotation setting untouched
    int targetRotation = 1;

    int tickCount = 0;
    ContentResolver resolver;

    boolean enabled = true;

    public RotationLockComponent(Context context, WatchDogSettings settings) {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (!Settings.System.canWrite(context)) {
                enabled = false;
                return;
            }
        }

        resolver = context.getContentResolver();

        try {
            originalRotation = android.provider.Settings.System
                    .getInt(resolver, Settings.System.ACCELEROMETER_ROTATION);
        } catch (Settings.SettingNotFoundException e) {
            Log.getInstance().verboseWithThrowable(Log.AppNames.lanraRiaAndroid, 0, e.getMessage(), e);
        }

        // Sensor orientations turn auto-rotate on (1), UNSPECIFIED leaves it alone (-1), and any
        // fixed orientation such as portrait or landscape turns it off (0).
        switch (settings.getOrientation()) {
            case ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED:
                targetRotation = -1;
                break;
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE:
            case ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT:
                targetRotation = 1;
                break;
            default:
                targetRotation = 0;
                break;
        }

        if (targetRotation != -1) {
            android.provider.Settings.System
                    .putInt(this.resolver, Settings.System.ACCELEROMETER_ROTATION,
                            targetRotation);
        }
    }

    @Override
    public void destroy() {
        if (enabled) {
            // This runs even when the target is -1, writing back the value read at construction.
            android.provider.Settings.System
                    .putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, originalRotation);
        }
    }

    @Override
    public void run() {
        if (!enabled) {
            return;
        }

        // Rewrites the setting on the first run and then on every 16th.
        if (tickCount++ % 16 != 0) {
            return;
        }

        if (targetRotation != -1) {
            android.provider.Settings.System
                    .putInt(resolver, Settings.System.ACCELEROMETER_ROTATION, targetRotation);
        }
    }
}
