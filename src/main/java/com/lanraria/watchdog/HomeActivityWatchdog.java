/*
 * On every fortieth run it checks whether a home task is running. If not, and the watchdog service
 * is not in foreground, it starts the home intent built in the constructor. It uses the same
 * squared back-off as the forbidden-app guard, but on the uptime clock. A check that finds home
 * running resets the back-off.
 */
package com.lanraria.watchdog;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import java.util.List;

/**
 * Checks whether any home-activity is running, and if not, it launches one.
 */
public class HomeActivityWatchdog implements WatchDogComponent {

    /**
     * Built once with the main action, the home category and the new-task flag, so it can be
     * started from the service.
     */
    Intent homeIntent;
    private ActivityManager activityManager;
    private PackageManager packageManager;

    private WatchDogService service;
    private WatchDogSettings settings;


    int restartCount = 0;
    long lastStartTime = 0;
    int tickCount = 0;

    public HomeActivityWatchdog(WatchDogService context, WatchDogSettings settings) {
        this.service = context;
        this.settings = settings;
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        this.packageManager = context.getPackageManager();

        homeIntent = new Intent(Intent.ACTION_MAIN);
        homeIntent.addCategory(Intent.CATEGORY_HOME);
        homeIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    }

    @Override
    public void destroy() {

    }

    // check if a task of the home activity is running;
    // from Lollipop on, any task of this app counts as running
    private boolean isHomeRunning() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            return !activityManager.getAppTasks().isEmpty();
        } else {
            ResolveInfo defaultHome = packageManager.resolveActivity(homeIntent, PackageManager.MATCH_DEFAULT_ONLY);

            // If the default home app is not whitelisted, there is nothing this component may
            // start, so it reports home as running.
            if (!settings.isWhitelisted(defaultHome.activityInfo.packageName)) {
                return true;
            }

            List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            for (RunningTaskInfo taskInfo : runningTasks) {
                // The comparison is by package only, so any task whose base activity belongs to
                // the default home package counts.
                if (taskInfo.baseActivity.getPackageName().equals(defaultHome.activityInfo.packageName)) {
                    return true;
                }
            }
            return false;
        }
    }

    @Override
    public void run() {
        // Runs the check on the first call and then on every 40th call (tick values 0, 40, 80 and
        // so on).
        if (tickCount++ % 40 != 0) {
            return;
        }

        if (!isHomeRunning()) {
            if (!service.isForeground()) {
                // The delay is min(n² × 50, 5000) ms after n starts; for example, two starts give
                // 200 ms.
                if (lastStartTime + Math
                        .min(restartCount*restartCount*50, 5000) >= (SystemClock.uptimeMillis())) {
                    return;
                }

                service.startActivity(homeIntent);
                lastStartTime = SystemClock.uptimeMillis();
                restartCount++;
            }
        } else {
            restartCount = 0;
        }

    }
}
