/*
 * Run periodically as a watchdog component, it kills the foreground LanraRia process once LanraRia
 * has looked disconnected for long enough, then brings up a whitelisted home screen or, failing
 * that, LanraRia's launch intent. The constructor registers a receiver whose broadcasts push a
 * wait deadline, and destroy unregisters it, so destroy belongs after construction exactly once.
 * Each run checks four limits against the uptime clock: the service is not in foreground, the
 * grace period since the first run or last kill has passed, the wait deadline has passed, and the
 * last heartbeat is older than the allowed pong age.
 */
package com.lanraria.watchdog;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.SystemClock;

import com.lanraria.core.HomeController;
import com.lanraria.util.Log;
import com.lanraria.util.ProcessManager;

import java.io.File;
import java.io.IOException;

/**
 * Kills LanraRia and returns to the home screen if LanraRia cannot be contacted.
 */
public class DisconnectWatchdog implements WatchDogComponent {

    /**
     * Uptime in milliseconds of the first run or of the last kill. Zero means unset and is filled
     * by the next run, so the grace period counts from there.
     */
    long disconnectSince;
    WatchDogService service;
    WatchDogSettings settings;
    PackageManager packageManager;
    HomeController componentManager;
    ProcessManager processManager;

    BroadcastReceiver waitReceiver;

    /**
     * Uptime deadline set by the wait broadcast; until it passes no kill happens.
     */
    long waitUntil = 0;

    public DisconnectWatchdog(WatchDogService service, ProcessManager processManager, WatchDogSettings settings, HomeController componentManager) {
        this.processManager = processManager;
        this.service = service;
        this.settings = settings;
        this.packageManager = service.getPackageManager();
        this.componentManager = componentManager;

        waitReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Math.max keeps the latest deadline, so a later broadcast with an earlier value
                // cannot shorten the wait. A broadcast without the extra yields 0 and changes
                // nothing. The value is compared with SystemClock.uptimeMillis(), so senders must
                // use that clock.
                waitUntil = Math.max(intent.getLongExtra("waitUntil", 0), waitUntil);
            }
        };

        IntentFilter waitFilter = new IntentFilter("com.lanraria.android.watchdog.WAIT");
        // From Android 13 on, a receiver must declare whether it is exported;
        // RECEIVER_NOT_EXPORTED accepts only broadcasts from this app. Before, only senders that
        // hold the app's signature permission are heard.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            service.registerReceiver(waitReceiver, waitFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            service.registerReceiver(waitReceiver, waitFilter, "com.lanraria.android.full.permission.WATCHDOG_WAIT", null);
        }
    }

    @Override
    public void destroy() {
        service.unregisterReceiver(waitReceiver);
    }

    @Override
    public void run() {
        long now = SystemClock.uptimeMillis();

        if (disconnectSince <= 0) {
            disconnectSince = now;
        }

        // With default settings the grace period is max(60000, 30000) = 60000 ms and the pong age
        // is max(max(30000, 15000), 2 × 2000) = 30000 ms. A kill therefore needs at least a minute
        // since the first run and half a minute without a heartbeat.
        if (!service.isForeground()
                && disconnectSince + settings.getApplicationGracePeriod() < now
                && waitUntil < now
                    // the last heartbeat must be older than the maximum pong age
                && service.getLastHeartbeat() + settings.getMaxLastPongAge() < now) {
            Log.getInstance().verbose(Log.AppNames.watchDog, 0, "LanraRia is not connected, going to kill process");

            try {
                // The marker file is created only when killProcess reports success; an existing
                // file is left as it is.
                if (processManager.killProcess(service.getForegroundPid())) {
                    new File(service.getFilesDir(), "killed").createNewFile();
                }
            } catch (IOException e) {
                Log.getInstance().errorWithThrowable(Log.AppNames.watchDog, 0, e.getMessage(), e);
            }

            // Restarting the window here means the next kill needs another full grace period, even
            // if the heartbeat stays old.
            disconnectSince = now;

            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            ResolveInfo primaryActivity = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
            // The home app is started only when its package is whitelisted. Otherwise LanraRia is
            // launched, and with no launch intent nothing is started, although the log line is
            // still written.
            if (primaryActivity != null && settings.isWhitelisted(primaryActivity.activityInfo.packageName)) {
                service.startActivity(intent);
                Log.getInstance().verbose(Log.AppNames.watchDog, 0, "Starting home activity.");
            } else {
                Intent launchIntent = componentManager.getLaunchIntent();

                if (launchIntent != null) {
                    service.startActivity(launchIntent);
                }
                Log.getInstance().verbose(Log.AppNames.watchDog, 0, "Starting LanraRia activity.");
            }
        }
    }
}
