/*
 * Each run checks whether the foreground app is allowed by the whitelist. While it is not, the
 * guard shows a dimming full-screen overlay and, if the watchdog service itself is not in
 * foreground, relaunches an allowed task with a growing delay. Detection uses usage statistics
 * when access is granted on Lollipop and later, running processes without that access, and the top
 * running task before Lollipop. The overlay flag is changed at once while the window add and
 * remove are posted to the handler, so repeated runs never add the view twice. Once an allowed app
 * is back in foreground, the overlay is removed and the delay counter resets.
 */
package com.lanraria.watchdog;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.app.ActivityManager.RunningTaskInfo;
import android.app.AppOpsManager;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.Process;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.lanraria.core.HomeController;
import com.lanraria.objectmodel.ui.SystemDialog;
import com.lanraria.util.Log;

import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import com.lanraria.android.full.R;

/**
 * Shows an overlay while an app that is not whitelisted runs in foreground
 * and moves back to whitelisted apps.
 */
public class ForbiddenAppGuard implements WatchDogComponent {
    ActivityManager activityManager;
    View overlayView;
    WindowManager.LayoutParams overlayParams;
    private WindowManager windowManager;
    private PackageManager packageManager;

    private WatchDogService service;
    private WatchDogSettings settings;
    private HomeController componentManager;

    /**
     * Last package reported as not allowed, so each blocked package is logged once per change
     * rather than on every run.
     */
    String lastBlockedPackage = "";
    ForegroundHelper foregroundHelper;

    /**
     * Created with the constructing thread's looper, so the constructor must run on a looper
     * thread, and the overlay window calls happen there.
     */
    Handler handler;
    /**
     * Number of relaunches since an allowed app was last seen; it drives the back-off in run.
     */
    int restartCount = 0;
    /**
     * Wall-clock time of the last relaunch in milliseconds.
     */
    long lastRestartTime = 0;

    /**
     * True from the moment an add is posted until a remove is posted.
     */
    boolean overlayShown = false;

    public ForbiddenAppGuard(WatchDogService context, WatchDogSettings settings,
            HomeController componentManager) {
        this.service = context;
        this.settings = settings;
        this.componentManager = componentManager;
        this.windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        this.packageManager = context.getPackageManager();
        this.activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

        FrameLayout overlayLayer = new FrameLayout(context);
        // Mostly opaque black, so the blocked app stays dimly visible behind the image.
        overlayLayer.setBackgroundColor(Color.argb(0xd1, 0, 0, 0));
        ImageView blockerImageView = new ImageView(context);
        blockerImageView.setImageResource(R.drawable.forbidden_app);
        FrameLayout.LayoutParams imageViewLayout = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);

        imageViewLayout.gravity = Gravity.CENTER;
        overlayLayer.addView(blockerImageView, imageViewLayout);

        // A full-screen window of the SystemDialog type that never takes key focus. The
        // translucent format lets the partly transparent background show what lies beneath.
        this.overlayParams = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                SystemDialog.DIALOG_TYPE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT
        );

        this.overlayView = overlayLayer;

        this.handler = new Handler();
        this.foregroundHelper = new ForegroundHelper();
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean hasUsageStatsAccess(Context c){
        AppOpsManager appOps = (AppOpsManager) c.getSystemService(Context.APP_OPS_SERVICE);
        // Only MODE_ALLOWED counts as granted; MODE_DEFAULT or any other mode returns false.
        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), c.getPackageName());
        boolean granted = mode == AppOpsManager.MODE_ALLOWED;

        return granted;
    }

    /**
     * True as soon as one process with foreground importance lists a whitelisted package; other
     * processes and other importances are ignored.
     */
    private boolean hasForegroundProcess(List<ActivityManager.RunningAppProcessInfo> appProcesses) {
        for (ActivityManager.RunningAppProcessInfo appProcess : appProcesses) {
            if (appProcess.importance != RunningAppProcessInfo.IMPORTANCE_FOREGROUND) {
                continue;
            }

            if (settings.containsWhitelisted(appProcess.pkgList)) {
                return true;
            }
        }

        return false;
    }

    private void restoreAllowedTask() {
        Log.getInstance().verbose(Log.AppNames.watchDog, 0, "Start last allowed task.");

        // Before Lollipop the running tasks and then the recent tasks are searched for a
        // whitelisted one. From Lollipop on that search is skipped and only the fallbacks at the
        // end run.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(Integer.MAX_VALUE);
            for (RunningTaskInfo task : runningTasks) {
                if (!settings.isWhitelisted(task.baseActivity.getPackageName())) {
                    continue;
                }

                // Bring the current app on top.
                if (settings.isWhitelisted(task.topActivity.getPackageName())) {
                    activityManager.moveTaskToFront(task.id, 0);
                    Log.getInstance().verbose(Log.AppNames.watchDog, 0, "Found and move to front.");
                    return;
                }

                // start the default main app
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setComponent(task.baseActivity);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                ResolveInfo primaryActivity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                // The base activity is started only when it still resolves to a whitelisted
                // package; otherwise the loop goes on to the next task.
                if (primaryActivity != null && settings.isWhitelisted(primaryActivity.activityInfo.packageName)) {
                    service.startActivity(intent);
                    Log.getInstance().verbose(Log.AppNames.watchDog, 0, "Found and start main activity.");
                    return;
                }
            }

            List<ActivityManager.RecentTaskInfo> taskInfos = activityManager
                    .getRecentTasks(Integer.MAX_VALUE, ActivityManager.RECENT_WITH_EXCLUDED);

            for (ActivityManager.RecentTaskInfo taskInfo : taskInfos) {
                // A base intent that names only a component has no package, and containsPackage
                // returns false for null, so such tasks are skipped here.
                if (!settings.isWhitelisted(taskInfo.baseIntent.getPackage())) {
                    continue;
                }

                // A copy is taken so that setting the flags does not change the intent stored in
                // the task info.
                Intent intent = new Intent(taskInfo.baseIntent);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                ResolveInfo primaryActivity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
                if (primaryActivity != null && settings.isWhitelisted(primaryActivity.activityInfo.packageName)) {
                    service.startActivity(intent);
                    Log.getInstance().verbose(Log.AppNames.watchDog, 0, "Found in recent and start main activity.");
                    return;
                }
            }
        }

        // Fallback for every path that found no allowed task: LanraRia's launch intent, else the
        // home intent, which is started without checking the whitelist.
        Intent launchIntent =componentManager.getLaunchIntent();
        if (launchIntent != null) {
            service.startActivity(launchIntent);
            Log.getInstance().verbose(Log.AppNames.watchDog, 0, "Start LanraRia activity.");
        } else {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            service.startActivity(intent);
            Log.getInstance().verbose(Log.AppNames.watchDog, 0, "Fall back to home.");
        }
    }

    // returns false while an app that is not whitelisted is in the foreground
    private boolean isForbiddenAppForeground() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (hasUsageStatsAccess(service)) {
                UsageStatsManager usageStatsManager = (UsageStatsManager) service
                        .getSystemService(Context.USAGE_STATS_SERVICE);

                long now = System.currentTimeMillis();
                // 1000 × 1000 = 1,000,000 ms, about 16.7 minutes of history. Interval type 0 is
                // INTERVAL_DAILY.
                final long queryAgoMillis = 1000 * 1000;
                List<UsageStats> recentStats = usageStatsManager.queryUsageStats(0, now - queryAgoMillis, now);

                // With no statistics at all, the foreground app is treated as allowed.
                if (recentStats == null || recentStats.size() <= 0) {
                    return true;
                }

                SortedMap<Long, UsageStats> currentStats = new TreeMap<>();

                // Holds the current time. Each key becomes the age of a package's last use, so the
                // sorted map's first key is the most recently used package. For example, apps last
                // used 500 ms and 3000 ms ago get keys 500 and 3000, and the 500 ms app is the one
                // checked.
                final long millisecondsAgo = System.currentTimeMillis();
                for (UsageStats statsItem : recentStats) {
                    long lastUsedAt = statsItem.getLastTimeUsed();
                    // Entries that were never in foreground, or that are stamped more than one
                    // second in the future, are skipped. Two entries with the same age collapse to
                    // the one put last.
                    if (statsItem.getTotalTimeInForeground() <= 0 || millisecondsAgo + 1000 < lastUsedAt) {
                        continue;
                    }

                    currentStats.put(millisecondsAgo - lastUsedAt, statsItem);
                }

                if (!currentStats.isEmpty()) {
                    String packageName = currentStats.get(currentStats.firstKey()).getPackageName();
                    if (!settings.isWhitelisted(packageName)) {
                        if (!lastBlockedPackage.equals(packageName)) {
                            lastBlockedPackage = packageName;
                            Log.getInstance().verbose(Log.AppNames.watchDog, 0,
                                    "Package " + packageName + " is not allowed.");
                        }

                        return false;
                    }
                }
                return true;
            } else {
                // Without usage access only processes are visible. A null list counts as a
                // forbidden app; otherwise the app is allowed only when a whitelisted package runs
                // with foreground importance.
                List<ActivityManager.RunningAppProcessInfo> appProcesses = activityManager.getRunningAppProcesses();
                if (appProcesses == null) {
                    return false;
                }

                boolean hasForegroundProcess = hasForegroundProcess(appProcesses);
                return hasForegroundProcess;
            }
        } else {
            // Only the top task is fetched, and both its base activity and its top activity must
            // be whitelisted.
            List<RunningTaskInfo> runningTasks = activityManager.getRunningTasks(1);

            for (RunningTaskInfo task : runningTasks) {
                if (!settings.isWhitelisted(task.baseActivity.getPackageName())) {
                    String packageName = task.baseActivity.getPackageName();

                    if (!lastBlockedPackage.equals(packageName)) {
                        lastBlockedPackage = packageName;
                        Log.getInstance().verbose(Log.AppNames.watchDog, 0,
                                "Package " + packageName + " is not allowed.");
                    }

                    return false;
                }

                if (!settings.isWhitelisted(task.topActivity.getPackageName())) {
                    String packageName = task.topActivity.getPackageName();

                    if (!lastBlockedPackage.equals(packageName)) {
                        lastBlockedPackage = packageName;
                        Log.getInstance().verbose(Log.AppNames.watchDog, 0,
                                "Package " + packageName + " is not allowed.");
                    }

                    return false;
                }
            }
        }

        return true;
    }

    @Override
    public void destroy() {
        // The flag is cleared at once while the removal is posted, matching how run adds the view.
        if (overlayShown) {
            overlayShown = false;
            handler.post(new Runnable() {
                @Override
                public void run() {
                    windowManager.removeView(overlayView);
                }
            });
        }
    }

    @Override
    public void run() {
        if (!isForbiddenAppForeground()) {

            if (!overlayShown) {
                overlayShown = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        windowManager.addView(overlayView, overlayParams);
                    }
                });
            }

            // The relaunch needs the service out of foreground, but the overlay above is shown
            // either way.
            if (!service.isForeground()) {
                // The back-off delay is min(n² × 50, 5000) ms after n relaunches: 0 ms for the
                // first, 450 ms after three, and the 5000 ms cap from ten on. Until that delay has
                // passed since the last relaunch, the run does nothing more.
                if (lastRestartTime + Math
                        .min(restartCount*restartCount*50, 5000) >= (System.currentTimeMillis())) {
                    return;
                }

                restoreAllowedTask();
                lastRestartTime = System.currentTimeMillis();
                restartCount++;
            }
        } else {
            if (overlayShown) {
                overlayShown = false;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        windowManager.removeView(overlayView);
                    }
                });
            }

            // Resetting the counter makes the first relaunch of the next blocked episode
            // immediate.
            restartCount = 0;
        }
    }
}
