/*
 * Turns the device into a locked-down kiosk driven by a loaded Configuration2. Startup runs
 * onCreate, then startKioskApp, then loadSettings, then initFromSettings. That either hands off to
 * QuickstartActivity when kiosk prerequisites are missing, or calls enableKiosk and then
 * applySettings once time sync and an optional remote-service connection are done. enableKiosk and
 * disableKiosk apply and undo device-admin, lock-task and Knox restrictions, sharing
 * restrictedMode and kioskActive with the background lock-screen retry loop. exitApp is the single
 * teardown path: it schedules a relaunch, the uninstall flow or the home screen through
 * AlarmManager five seconds ahead, then finishes and exits the process before that alarm fires.
 */
package com.lanraria.browser;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.KeyguardManager;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import app.settings.ConfigManager;
import app.settings.Configuration2;
import app.launcher.AppLauncher;

import com.google.inject.Inject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;
import com.lanraria.activitytracker.ActivitySources;
import com.lanraria.activitytracker.ActivityTracker2;
import com.lanraria.core.CrosswalkHelper;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.HomeController;
import com.lanraria.core.LicenseStore;
import com.lanraria.core.ScreenPowerController;
import com.lanraria.core.ShellExecutor;
import com.lanraria.core.ShellService;
import com.lanraria.core.TimeSync;
import com.lanraria.core.WakeLockService;
import com.lanraria.deinstall.DeinstallActivity;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.SystemEvent;
import com.lanraria.licensing.LicenseDocument;
import com.lanraria.quickstart.AutostartDialog;
import com.lanraria.quickstart.ChecklistDialog;
import com.lanraria.quickstart.QuickstartActivity;
import com.lanraria.siteremote.AppTrackerEvent;
import com.lanraria.siteremote.SiteRemoteService;
import com.lanraria.util.Log;
import com.lanraria.watchdog.WatchDogSettings;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Scanner;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.chromium.base.CommandLine;
import com.lanraria.android.full.R;
import org.xwalk.core.XWalkPreferences;
import org.xwalk.core.XWalkView;

import roboguice.activity.RoboActivity;

/**
 * Key, back, search and menu input is swallowed and implicit intents are dropped, so the user
 * cannot leave the kiosk through this activity; subclasses implement onPlatformSetup, which runs
 * during applySettings.
 */
public abstract class ProtectedActivityBase extends RoboActivity {

    @Inject
    ActivitySources activitySources;

    @Inject
    ShellExecutor shellExecutor;

    @Inject
    ActivityTracker2 activityTracker;

    @Inject
    DeviceAdmin admin;

    @Inject
    WatchDogManager watchDogConnection;

    @Inject
    AppLauncher systemAppManager;

    @Inject
    CrosswalkHelper crosswalkHelper;

    @Inject
    KeyguardManager keyguardManager;

    @Inject
    ConfigManager configurations;

    /**
     * releaseResources re-enables and clears this lock; nothing in this class assigns it, so it
     * stays null unless a subclass sets it.
     */
    KeyguardManager.KeyguardLock keyguardLock;

    @Inject
    HomeController componentManager;

    @Inject
    Log log;

    @Inject
    ScreenPowerController powerManager;

    @Inject
    TimeSync timeSync;

    @Inject
    SystemBarController systemBarService;

    @Inject
    EventBusDispatcher eventBus;

    @Inject
    ScheduledExecutorService executorService;

    @Inject
    AdNotifier licenseDialogSheduler;

    @Inject
    com.lanraria.licensing.LanraRiaLicense licenseChecker;

    @Inject
    LicenseStore licenseProvider;

    @Inject
    AutostartDialog autostartDialog;

    @Inject
    ChecklistDialog checklistDialog;

    /**
     * Created in onCreate before injection and passed to the system bar controller when the status
     * bar is hidden or shown.
     */
    Handler handler;

    /**
     * Pending auto-restart timer, or null when none is scheduled; replaced by scheduleRestart and
     * cancelled in releaseResources.
     */
    Timer restartTimer;

    /**
     * Non-null once a bind to SiteRemoteService has been made, so runWhenRemoteReady binds at most
     * once; onDestroy unbinds it.
     */
    ServiceConnection siteRemoteConnection;

    /**
     * Read from Security/DeactivateStatusBar in initFromSettings before enableKiosk, which hides
     * the status bar only when this and restrictedMode are both true.
     */
    boolean deactivateStatusBar = false;
    /**
     * True between enableKiosk and disableKiosk; canLockScreen returns false while it is clear,
     * which ends the lock loop.
     */
    boolean kioskActive = false;
    /**
     * Set by isKioskRequired from WatchDogSettings.isWatchDogUnneeded; it selects the strict path
     * with lock task, screen locking, hidden system and navigation bars, and the license dialog
     * container.
     */
    boolean restrictedMode;

    /**
     * Guards logAppStarted and logAppClosed so each posts its events once per start-close cycle
     * even when called repeatedly.
     */
    boolean started = false;

    List<Runnable> pendingTasks;

    /**
     * Loads the configuration and shows the autostart dialog, then the checklist dialog once the
     * user confirms or dismisses it. A load error shows neither dialog.
     */
    private void showStartupDialogs() {
        configurations.loadSettings(new ConfigManager.LoadCallback() {
            @Override
            public void onError(Exception ex) {

            }

            @Override
            public void onLoaded(final Configuration2 config) {
                // Registered before the autostart dialog is shown, so the checklist follows
                // whichever way that dialog is closed.
                autostartDialog.addCallback(new AutostartDialog.AutostartCallback() {
                    @Override
                    public void onConfirmed() {
                        checklistDialog.showIfEnabled(ProtectedActivityBase.this, config);
                    }

                    @Override
                    public void onDismissed() {
                        checklistDialog.showIfEnabled(ProtectedActivityBase.this, config);
                    }
                });
                // When showIfEnabled returns false, the checklist is shown directly instead of
                // waiting for the callback.
                if (!autostartDialog.showIfEnabled(ProtectedActivityBase.this, config)) {
                    checklistDialog.showIfEnabled(ProtectedActivityBase.this, config);
                }

            }
        });
    }

    /**
     * Applies (enable true) or lifts (enable false) the Knox restrictions selected by
     * Security/Knox flags. Each group runs only when its Knox permission is granted. Any Throwable
     * is swallowed, so a failure midway leaves earlier policies in place and skips the rest.
     */
    private void applyKnoxPolicies(boolean enable, Configuration2 config) {
        try {
            // Knox API levels below 24 get no policies at all, on either enable or disable.
            if (EnterpriseDeviceManager.getAPILevel() < 24) {
                return;
            }

            EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
            if (checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_APP_MGMT") == PackageManager.PERMISSION_GRANTED) {
                ApplicationPolicy appPolicy = edm.getApplicationPolicy();
                // These three are toggled only when their flag is set; with the flag unset, the
                // current state is left untouched on both enable and disable.
                if (config.getBoolean("Security/Knox/DisableAndroidMarket/text()")) {
                    if (enable)
                        appPolicy.disableAndroidMarket();
                    else
                        appPolicy.enableAndroidMarket();
                }
                if (config.getBoolean("Security/Knox/DisableVoiceDialer/text()")) {
                    if (enable)
                        appPolicy.disableVoiceDialer();
                    else
                        appPolicy.enableVoiceDialer();
                }
                if (config.getBoolean("Security/Knox/DisableYouTube/text()")) {
                    if (enable)
                        appPolicy.disableYouTube();
                    else
                        appPolicy.enableYouTube();
                }
            }
            if (checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_RESTRICTION_MGMT") == PackageManager.PERMISSION_GRANTED
                    && checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_HW_CONTROL") == PackageManager.PERMISSION_GRANTED
            ) {
                RestrictionPolicy hwPolicy = edm.getRestrictionPolicy();
                // Each allow value is !enable || !flag, so disabling always passes true and
                // re-allows everything. Example: enable=true with DisableSettingsChanges=true
                // passes false; with that flag false it passes true.
                hwPolicy.allowSettingsChanges(!enable || !config.getBoolean("Security/Knox/DisableSettingsChanges/text()"));
                hwPolicy.setScreenCapture(!enable || !config.getBoolean("Security/Knox/DisableScreenCapture/text()"));
                hwPolicy.allowPowerOff(!enable || !config.getBoolean("Security/Knox/DisablePowerOff/text()"));
                hwPolicy.allowStatusBarExpansion(!enable || !config.getBoolean("Security/Knox/DisableStatusBarExpansion/text()"));
                hwPolicy.allowLockScreenView(2, !enable || !config.getBoolean("Security/Knox/DisableLockScreenShortcutsView/text()"));
                hwPolicy.allowLockScreenView(1, !enable || !config.getBoolean("Security/Knox/DisableLockScreenMultipleWidgetView/text()"));
                hwPolicy.allowSBeam(!enable || !config.getBoolean("Security/Knox/DisableSBeam/text()"));
                hwPolicy.allowShareList(!enable || !config.getBoolean("Security/Knox/DisableShareList/text()"));
                hwPolicy.allowSVoice(!enable || !config.getBoolean("Security/Knox/DisableSVoice/text()"));
                hwPolicy.allowSmartClipMode(!enable || !config.getBoolean("Security/Knox/DisableSmartClipMode/text()"));
                hwPolicy.allowScreenPinning(!enable || !config.getBoolean("Security/Knox/DisableScreenPinning/text()"));
            }
            if (checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
                KioskMode kioskPolicy = edm.getKioskMode();
                // Collects the hardware keys named by flags; the same list is blocked on enable
                // (allow false) and re-allowed on disable.
                List<Integer> l = new ArrayList<Integer>();
                if (config.getBoolean("Security/Knox/DisableVolumeUpKey/text()"))
                    l.add(KeyEvent.KEYCODE_VOLUME_UP);
                if (config.getBoolean("Security/Knox/DisableVolumeDownKey/text()"))
                    l.add(KeyEvent.KEYCODE_VOLUME_DOWN);
                if (config.getBoolean("Security/Knox/DisablePowerKey/text()"))
                    l.add(KeyEvent.KEYCODE_POWER);
                if (config.getBoolean("Security/Knox/DisableAppSwitchKey/text()"))
                    l.add(KeyEvent.KEYCODE_APP_SWITCH);
                kioskPolicy.allowHardwareKeys(l, !enable);
                kioskPolicy.allowTaskManager(!enable || !config.getBoolean("Security/Knox/DisableTaskManager/text()"));
                // System and navigation bars are hidden only in restricted mode, whereas the
                // status bar below is hidden whenever enabling with its flag set.
                kioskPolicy.hideSystemBar(enable && restrictedMode && config.getBoolean("Security/Knox/DisableSystemBar/text()"));
                // Recent tasks are wiped and notifications cleared on both enable and disable.
                kioskPolicy.wipeRecentTasks();
                kioskPolicy.allowMultiWindowMode(!enable || !config.getBoolean("Security/Knox/DisableMultiWindowMode/text()"));
                kioskPolicy.hideNavigationBar(enable && restrictedMode && config.getBoolean("Security/Knox/DisableNavigationBar/text()"));
                kioskPolicy.hideStatusBar(enable && config.getBoolean("Security/Knox/DisableStatusBar/text()"));
                kioskPolicy.clearAllNotifications();
                kioskPolicy.allowAirCommandMode(!enable || !config.getBoolean("Security/Knox/DisableAirCommandMode/text()"));
                kioskPolicy.allowAirViewMode(!enable || !config.getBoolean("Security/Knox/DisableAirViewMode/text()"));
                kioskPolicy.allowEdgeScreen(31, !enable || !config.getBoolean("Security/Knox/DisableEdgeScreenFunctions/text()"));
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Cancels any pending restart. A positive minute count then schedules restartApp after minutes
     * × 60000 ms, e.g. 30 gives 1800000 ms, while zero or negative leaves no timer. applySettings
     * passes 0, which only clears a pending restart.
     */
    private void scheduleRestart(int minutes) {
        if (restartTimer != null)
            restartTimer.cancel();
        if (minutes > 0) {
            // A fresh Timer is needed because a cancelled Timer refuses new tasks.
            restartTimer = new Timer();
            restartTimer.schedule(new TimerTask() {

                private void runRestart() {
                    restartApp();

                }

                @Override
                public void run() {
                    // TimerTask runs on the timer's own thread, so the restart is posted to the UI
                    // thread.
                    runOnUiThread(() -> runRestart());
                }

            }, minutes * 60 * 1000);
        } else {
            restartTimer = null;
        }
    }

    /**
     * Blocking loop, run on the executor by startLockLoop. While the screen still needs locking,
     * it asks the admin to lock, polls up to 10 times at 50 ms (about half a second) for the lock
     * to take, waits retryTimeoutMillis and repeats. It stops when lockIfTimedOut reports done and
     * then shows the startup dialogs.
     */
    private void retryLockScreen(final long startTime, final int timeoutMillis, final long retryTimeoutMillis) {
        // Cleared after the first failed round, so the retry warning is logged once and the
        // recovery message only follows a failure.
        Boolean first = true;

        while (!(lockIfTimedOut(startTime, timeoutMillis, first))) {
            admin.lockScreen();

            for (int tries = 0; tries < 10; tries++) {
                if (lockIfTimedOut(startTime, timeoutMillis, first)) {
                    showStartupDialogs();

                    return;
                } else {
                    try {
                        Thread.sleep(50);
                    } catch (InterruptedException ignored) {
                    }
                }
            }

            // With the 120000 ms timeout from startLockLoop, the message reads 120000/1000/60 = 2
            // minutes.
            if (first) {
                log.warn(Log.AppNames.lanraRiaAndroid,
                        0, "Could not lock screen, trying again for "
                                + timeoutMillis/1000/60
                                + " minutes.");
                first = false;
            }

            try {
                Thread.sleep(retryTimeoutMillis);
            } catch (InterruptedException ignored) {
            }
        }

        showStartupDialogs();
    }

    /**
     * Runs action at once unless a remote registration exists (a guid in SiteRemote preferences)
     * and no connection has been made yet. In that case it binds SiteRemoteService and runs action
     * when the service reports its connection established. A later call while a connection exists
     * also runs action at once.
     */
    private void runWhenRemoteReady(final Runnable action) {
        if (getSharedPreferences("SiteRemote", MODE_PRIVATE).contains("guid") && siteRemoteConnection == null) {
            siteRemoteConnection = new ServiceConnection() {

                @Override
                public void onServiceConnected(ComponentName arg0, IBinder service) {
                    SiteRemoteService.LocalBinder binder = (SiteRemoteService.LocalBinder) service;
                    SiteRemoteService remote = binder.getService();

                    // The action waits for the remote connection to be established, not merely for
                    // the bind.
                    remote.addOnConnectionEstablishedListener(() -> action.run());

                }

                @Override
                public void onServiceDisconnected(ComponentName arg0) {
                }
            };
            // Flags 0 means binding does not create the service; if the bind is refused, the
            // action runs immediately instead.
            if (!bindService(new Intent(this, SiteRemoteService.class), siteRemoteConnection, 0)) {
                siteRemoteConnection = null;
                action.run();
            }
        } else {
            action.run();
        }
    }

    /**
     * Returns true, meaning the retry loop may stop, whenever canLockScreen is false: the screen
     * is locked, the kiosk is not active and restricted, or the timeout has passed. It then
     * refreshes the power controller and, after an earlier failure, logs a recovery warning.
     */
    private Boolean lockIfTimedOut(long startTime, int timeoutMillis, Boolean first) {
        if (!canLockScreen(startTime, timeoutMillis)) {
            if (!first)
                log.warn(Log.AppNames.lanraRiaAndroid,
                        0, "Finally locked screen after failure.");
            powerManager.refresh();

            return true;
        }
        return false;
    }

    /**
     * Acts only after logAppStarted; it clears started first so a repeat call posts nothing, then
     * posts the closed, stopped and deactivated events.
     */
    private void logAppClosed() {
        if (started) {
            started = false;
            eventBus.post(new SystemEvent(SystemEvent.EventType.AppClosed, "LanraRia Android"));
            eventBus.post(new AppTrackerEvent("LanraRia Android", AppTrackerEvent.AppActivityEvent.Stopped));

            eventBus.post(new BrowserDeactivatedEvent(this));

            log.info(Log.AppNames.lanraRiaAndroid, 1002, "Closed");
        }
    }

    /**
     * Runs once per cycle: records the start, logs system info, then posts the activated,
     * tracker-started, app-started and idle-resumed events in that order.
     */
    private void logAppStarted() {
        if (!started) {
            // A file named killed in the files directory is reported as an abnormal termination
            // dated by its modification time, then deleted so it is reported once.
            File f = new File(getFilesDir(), "killed");
            if (f.exists()) {
                log.logAtDate(Log.AppNames.lanraRiaAndroid, 1003, "abnormal lanraria program termination", new Date(f.lastModified()));
                f.delete();
            }

            started = true;

            log.info(Log.AppNames.lanraRiaAndroid, 1001, "Started");
            logSystemInfo();

            eventBus.post(new BrowserActivatedEvent(this));

            eventBus.post(new AppTrackerEvent("LanraRia Android", AppTrackerEvent.AppActivityEvent.Started));
            eventBus.post(new SystemEvent(SystemEvent.EventType.AppStarted, "LanraRia Android"));

            eventBus.post(new SystemEvent(SystemEvent.EventType.UserIdleResumed, "Android"));
        }
    }

    /**
     * Decides whether the kiosk can run; false sends initFromSettings to QuickstartActivity. As a
     * side effect it sets restrictedMode, which the rest of startup relies on.
     */
    private boolean isKioskRequired(Configuration2 config) {
        // The kiosk needs at least one of: the DisableHomeScreen setting, this app resolving the
        // home intent, or Knox kiosk mode already on; otherwise restrictedMode is left unchanged.
        if (!config.getBoolean("Security/DisableHomeScreen/text()") && !isHomeIntentResolvedToSelf() && !isKnoxKioskEnabled())
            return false;

        restrictedMode = WatchDogSettings.isWatchDogUnneeded(this, config);

        // Without an active device admin, nothing can be locked down.
        if (!admin.isAdminActive()) {
            return false;
        }

        // Device owners skip password handling. Otherwise, restricted mode needs enforced password
        // quality or a password reset from the license. Unrestricted mode before Android O needs
        // the quality or the password cleared. Failing both returns false.
        if (!admin.isDeviceOwner()) {
            if (restrictedMode) {
                if (!admin.enforcePasswordQuality() && !admin.resetPasswordFromLicense(licenseProvider, config))
                    return false;
            }
            else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                if (!admin.clearPasswordQuality() && !admin.clearPassword(config))
                    return false;
        }

        // Unrestricted mode on Android M and later also needs permission to draw overlays.
        return restrictedMode || Build.VERSION.SDK_INT < Build.VERSION_CODES.M || Settings.canDrawOverlays(this);
    }

    /**
     * Checks for skreset.txt in the app folder on external storage. Without a valid license, the
     * file's presence alone requests a reset. With one, its content must be a serial of three
     * five-character alphanumeric groups joined by hyphens, equal to the license serial ignoring
     * case; e.g. ab12c-de34f-gh56i matches AB12C-DE34F-GH56I.
     */
    private boolean isResetRequested() {
        final File testFile = new File(Environment.getExternalStorageDirectory(), "LanraRia/skreset.txt");
        if (testFile.exists() && testFile.isFile() && testFile.canRead()) {
            LicenseDocument license;
            license = licenseProvider.getLicense();
            if (license != null && license.isValid()) {
                // With a valid license the file must contain the matching serial number
                boolean seralRequested = false;
                // If the file cannot be opened here, the request counts as not matching.
                try {
                    Scanner scan = new Scanner(testFile, "UTF-8");
                    String sr = scan.findInLine("^[a-zA-Z0-9]{5}\\-[a-zA-Z0-9]{5}\\-[a-zA-Z0-9]{5}$");
                    scan.close();
                    if (sr != null && sr.equalsIgnoreCase(license.getSerial())) {
                        seralRequested = true;
                    }
                } catch (FileNotFoundException ex) {

                }
                return seralRequested;
            } else {
                return true;
            }
        }
        return false;
    }

    /**
     * Restricted mode pins the task when permitted and starts the lock loop, which shows the
     * startup dialogs when it ends; otherwise the dialogs are shown at once.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void enableKiosk(Configuration2 config) {
        // Set first so that canLockScreen, called from the lock loop started below, sees the kiosk
        // as active.
        kioskActive = true;

        applyKnoxPolicies(true, config);

        if (deactivateStatusBar && restrictedMode) {
            systemBarService.hideStatusBar(handler);
        }

        // As device owner on Lollipop and later, the listed packages are hidden and account
        // management for the guest type is disabled; disableKiosk reverses exactly these.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && admin.isDeviceOwner()) {
            admin.setAppHidden("com.android.settings", true);
            admin.setAppHidden("com.google.android.googlequicksearchbox", true);
            admin.setAppHidden("com.android.launcher", true);
            admin.setAccountManagementDisabled("guest", true);
        }

        if (restrictedMode) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && admin.isLockTaskPermitted(getPackageName())) {
                startLockTask();
            }
            // The lock loop sleeps between retries, so it runs on the executor rather than the UI
            // thread.
            executorService.submit(() -> {
                startLockLoop();
            });
        } else {
            showStartupDialogs();
        }
    }

    /**
     * True when the plain ACTION_MAIN/CATEGORY_HOME intent resolves to this package; used only for
     * the system info log line.
     */
    private boolean isDefaultHomeApp() {
        final Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo != null && resolveInfo.activityInfo != null && resolveInfo.activityInfo.packageName != null) {
            if (resolveInfo.activityInfo.packageName.equals(getPackageName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same check as isDefaultHomeApp, but with the home intent supplied by HomeController.
     */
    private boolean isHomeIntentResolvedToSelf() {
        Intent intent = componentManager.getHomeIntent();

        ResolveInfo resolveInfo = getPackageManager().resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

        if (resolveInfo != null && resolveInfo.activityInfo != null) {
            return resolveInfo.activityInfo.packageName.equals(getPackageName());
        }
        return false;
    }

    /**
     * Reports whether Knox kiosk mode is already on; false on Knox API below 24, without the kiosk
     * permission, or on any Throwable.
     */
    private boolean isKnoxKioskEnabled() {
        try {
            if (EnterpriseDeviceManager.getAPILevel() >= 24
                    && checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
                EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
                KioskMode kioskPolicy = edm.getKioskMode();
                return kioskPolicy.isKioskModeEnabled();
            }
        } catch (Throwable ignored) {
        }
        return false;
    }

    /**
     * True means the screen still needs locking: the kiosk is active in restricted mode, no
     * keyguard is showing, the device is not locked (Lollipop MR1 and later), and startTime +
     * timeoutMillis has not yet passed.
     */
    @SuppressWarnings("deprecation")
    private boolean canLockScreen(long startTime, int timeoutMillis) {
        if (!kioskActive || !restrictedMode) {
            return false;
        }

        if (keyguardManager.inKeyguardRestrictedInputMode())
            return false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            if (keyguardManager.isDeviceLocked())
                return false;
        }

        // Past the deadline it logs an error and returns false, which makes lockIfTimedOut end the
        // loop. Example: started at 1000 ms with a 120000 ms timeout, any call after 121000 ms
        // stops it.
        if (startTime + timeoutMillis < SystemClock.uptimeMillis()) {
            log.error(Log.AppNames.lanraRiaAndroid, 1000, "Could not enable lock screen.");
            return false;
        }

        return true;
    }

    private void startLockLoop() {
        // Two-minute overall timeout and one second between rounds, measured with uptimeMillis
        // like canLockScreen.
        retryLockScreen(SystemClock.uptimeMillis(), 120000, 1000);
    }

    /**
     * Final startup stage, run after time sync and the remote connection. It closes system apps,
     * records the start, calls the subclass hook, sets orientation, starts the license check and
     * clears any restart timer.
     */
    private void applySettings(final Configuration2 config) {
        systemAppManager.closeSystemApps();
        logAppStarted();

        onPlatformSetup();
        // Only unrestricted mode disables the keyguard; restricted mode locks the screen through
        // the lock loop instead.
        if (!restrictedMode) {
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            km.newKeyguardLock("LanraRia").disableKeyguard();
        }

        // AutomaticRotation, VerticalFormat and HorizontalFormat map to sensor, portrait and
        // landscape; any other choice leaves orientation unspecified.
        String orientation = config.getString("System/Orientation/Choices/@choice");

        if (orientation.equals("AutomaticRotation")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
        }
        else if (orientation.equals("VerticalFormat")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        else if (orientation.equals("HorizontalFormat")) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }
        else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
        }

        checkLicenseInBackground();
        scheduleRestart(0);
    }

    private void applySettingsWhenConnected(final Configuration2 config) {
        runWhenRemoteReady(() -> applySettings(config));
    }

    /**
     * Asks ActivityManager to kill this package's background processes; exitApp schedules it after
     * the activity has been finished.
     */
    private void killBackgroundApps() {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        if (am != null) {
            am.killBackgroundProcesses(getPackageName());
        }
    }

    /**
     * Receives the license result: licensed stops the license dialog scheduler, while unlicensed
     * or any application error starts it.
     */
    private class LicenseResponseHandler implements com.lanraria.licensing.response.LicenseCallback {

        @SuppressWarnings("deprecation")
        @Override
        public void allow() {
            log.info(Log.AppNames.lanraRiaAndroid, 0, "Product is licensed.");
            licenseDialogSheduler.stop();
        }

        @Override
        public void applicationError(com.lanraria.licensing.response.LicenseCallback.LicenseErrorCode arg0) {
            dontAllow();
        }

        @SuppressWarnings("deprecation")
        @Override
        public void dontAllow() {
            log.info(Log.AppNames.lanraRiaAndroid, 0, "Product is unlicensed.");
            // The scheduler starts whether the configuration loads or fails; the loaded
            // configuration is not used.
            configurations.loadSettings(new ConfigManager.LoadCallback() {
                @Override
                public void onError(Exception ex) {
                    licenseDialogSheduler.start();
                }

                @Override
                public void onLoaded(Configuration2 config) {
                    licenseDialogSheduler.start();
                }

            });
        }

    }

    /**
     * Logs one line with the app version, Android release, process id and whether this app is the
     * default home activity.
     */
    private void logSystemInfo() {
        StringBuilder sb = new StringBuilder();
        sb.append("SYSTEM INFORMATION - ");
        sb.append(String.format("LanraRia Android %s", "2.11 build 8554"));
        sb.append(", OS - Android ");
        sb.append(Build.VERSION.RELEASE);
        sb.append(", Process ");
        sb.append(android.os.Process.myPid());
        sb.append(", Preferred Home Activity: ");
        sb.append(isDefaultHomeApp() ? "YES" : "NO");

        log.info(Log.AppNames.lanraRiaAndroid, 0, sb.toString());
    }

    /**
     * Called on the UI thread from startKioskApp once the configuration has loaded.
     */
    protected void initFromSettings(final Configuration2 config) {
        try {
            // Crosswalk preferences are set only on NEON-capable CPUs when the configuration
            // requires Crosswalk, and an XWalkView is then created and destroyed straight away.
            // Errors are logged and startup continues.
            if (crosswalkHelper.isNeon() && crosswalkHelper.isCrosswalkRequired(config)) {
                XWalkPreferences.setValue(XWalkPreferences.REMOTE_DEBUGGING, config.getString("System/WebDebugging/text()").equalsIgnoreCase("true"));
                XWalkPreferences.setValue(XWalkPreferences.ALLOW_UNIVERSAL_ACCESS_FROM_FILE, true);
                XWalkPreferences.setValue(XWalkPreferences.SUPPORT_MULTIPLE_WINDOWS, false);
                XWalkPreferences.setValue(XWalkPreferences.JAVASCRIPT_CAN_OPEN_WINDOW, false);
                XWalkPreferences.setValue(XWalkPreferences.ANIMATABLE_XWALK_VIEW, true);
                XWalkView instance = new XWalkView(this, this);
                instance.onDestroy();
            }
        } catch (Exception e) {
            Log.getInstance().errorWithThrowable(Log.AppNames.lanraRiaAndroid, 0, "Crosswalk settings error", e);
        }

        // The watchdog is started before the kiosk decision, which is why the quickstart path
        // below resets it.
        watchDogConnection.startWatchDog();

        // Hardware acceleration is on unless ForceSoftwareRendering is "true" in any letter case.
        if (!config.getString("System/ForceSoftwareRendering/text()").equalsIgnoreCase("true"))
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        // Without kiosk prerequisites the user is sent to quickstart and this activity closes; the
        // explicit class lets the intent pass the startActivity override.
        if (!isKioskRequired(config)) {
            watchDogConnection.resetWatchDog(true);
            startActivity(new Intent(this, QuickstartActivity.class));
            finish();
            return;
        }

        activitySources.start();

        // Must be read before enableKiosk, which checks it.
        deactivateStatusBar = config.getBoolean("Security/DeactivateStatusBar/text()");

        enableKiosk(config);

        // Settings are applied only after time sync and, when a remote registration exists, the
        // remote connection.
        timeSync.runAfterSync(() -> applySettingsWhenConnected(config));
    }

    /**
     * Shared teardown for restart, uninstall and plain exit. The matching target is scheduled with
     * an RTC_WAKEUP alarm 5000 ms ahead. The activity then finishes at 2000 ms, background
     * processes are killed at 3000 ms and the process exits at 4000 ms, so the alarm fires after
     * this process is gone.
     */
    protected void exitApp(Configuration2 config, boolean shouldRestart, boolean shouldDeInstall, boolean shouldDeleteSdCardData) {
        AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        systemAppManager.closeSystemApps();

        final long triggerAt = System.currentTimeMillis() + 5000;

        // Restart relaunches through the launch intent supplied by HomeController.
        if (shouldRestart) {
            log.info(Log.AppNames.lanraRiaAndroid, 0, "Going to restart LanraRia.");
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt,
                    PendingIntent.getActivity(this, 0,
                            componentManager.getLaunchIntent(),
                            PendingIntent.FLAG_ONE_SHOT));
        } else if (shouldDeInstall) {
            log.info(Log.AppNames.lanraRiaAndroid, 0,
                    "Deinstall: Revoking admin rights.");
            // On Android below Q, or as device owner, the keyguard is disabled and re-enabled once
            // when clearing password quality returns false and clearing the password returns true.
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || admin.isDeviceOwner())
                    && !admin.clearPasswordQuality()
                    && admin.clearPassword(config)) {
                KeyguardManager.KeyguardLock k = keyguardManager.newKeyguardLock("");
                k.disableKeyguard();
                k.reenableKeyguard();
            }

            // Admin rights are removed before the uninstall activity is scheduled;
            // FLAG_CANCEL_CURRENT replaces any matching pending intent so the new extra is
            // delivered.
            admin.removeAdmin();
            log.info(Log.AppNames.lanraRiaAndroid, 0,
                    "Deinstall: Calling deinstall intent.");

            Intent intent = new Intent();
            intent.setClass(this, DeinstallActivity.class);
            intent.putExtra("shouldDeleteSdCardData", shouldDeleteSdCardData);
            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt,
                    PendingIntent.getActivity(this, 0, intent,
                            PendingIntent.FLAG_ONE_SHOT
                                    | PendingIntent.FLAG_CANCEL_CURRENT));
        } else {
            if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                    || admin.isDeviceOwner())
                    && !admin.clearPasswordQuality()
                    && admin.clearPassword(config)) {
                KeyguardManager.KeyguardLock k = keyguardManager.newKeyguardLock("");
                k.disableKeyguard();
                k.reenableKeyguard();
            }

            // Plain exit returns to the home screen in a fresh task.
            Intent home = new Intent(Intent.ACTION_MAIN);
            home.addCategory(Intent.CATEGORY_HOME);
            home.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            home.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);

            alarmManager.set(AlarmManager.RTC_WAKEUP, triggerAt,
                    PendingIntent.getActivity(this, 0, home,
                            PendingIntent.FLAG_ONE_SHOT));
            // With a remote registration, SiteRemoteService is also started by the same alarm
            // time.
            if (getSharedPreferences("SiteRemote", MODE_PRIVATE).contains("guid"))
                alarmManager.set(
                        AlarmManager.RTC_WAKEUP,
                        triggerAt,
                        PendingIntent.getService(this, 0, new Intent(this, SiteRemoteService.class),
                                PendingIntent.FLAG_ONE_SHOT));
        }

        // The delays are fractions of the 5000 ms alarm lead: 0.4, 0.6 and 0.8 give 2000, 3000 and
        // 4000 ms.
        executorService.schedule(this::finish, Math.round(5000 * 0.4),  TimeUnit.MILLISECONDS);
        executorService.schedule(() -> killBackgroundApps(), Math.round(5000 * 0.6),  TimeUnit.MILLISECONDS);
        executorService.schedule(() -> System.exit(0), Math.round(5000 * 0.8),  TimeUnit.MILLISECONDS);

        // Only a non-restart exit tears the kiosk down: watchdog reset with true, Knox kiosk mode
        // off, HomeController components disabled, then disableKiosk.
        if (shouldRestart) {
            watchDogConnection.resetWatchDog(false);
        } else {
            watchDogConnection.resetWatchDog(true);

            try {
                if (EnterpriseDeviceManager.getAPILevel() >= 24
                        && checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
                    KioskMode kioskPolicy = edm.getKioskMode();
                    kioskPolicy.disableKioskMode();
                }
            } catch (Throwable ignored) {
            }

            componentManager.disableAll();
            disableKiosk(config);
        }

        // Trackers are disposed and background services stopped on every path; finish is also
        // called right away, besides the scheduled call.
        activityTracker.dispose();
        activitySources.dispose();

        stopService(new Intent(this, WakeLockService.class));
        stopService(new Intent(this, SiteRemoteService.class));
        stopService(new Intent(this, ShellService.class));

        finish();
    }

    /**
     * Loads the configuration and runs exitApp on the UI thread. On a load error, exitApp runs
     * immediately on the callback's thread with a null configuration.
     */
    protected void restartOrExit(final boolean shouldRestart, final boolean shouldDeInstall, final boolean shouldDeleteSdCardData) {
        configurations.loadSettings(new ConfigManager.LoadCallback() {
            private void exitOrRestart(final Configuration2 config) {
                exitApp(config, shouldRestart, shouldDeInstall, shouldDeleteSdCardData);
            }

            @Override
            public void onError(Exception ex) {
                exitApp(null, shouldRestart, shouldDeInstall, shouldDeleteSdCardData);
            }

            @Override
            public void onLoaded(final Configuration2 config) {
                runOnUiThread(() -> exitOrRestart(config));
            }
        });
    }

    /**
     * Restart without uninstall or SD data deletion; also what the restart timer runs.
     */
    protected void restartApp() {
        restartOrExit(true, false, false);
    }

    @Override
    public boolean onSearchRequested() {
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return false;
    }

    /**
     * Keeps the screen on while the controller reports a bright screen, with the keyboard lit or
     * off; every other state clears the flag so the screen may turn off.
     */
    protected void onPowerStateChanged(ScreenPowerController.ScreenState screenState) {
        switch (screenState) {
            case SCREEN_AND_KEYBOARD_BRIGHT:
            case SCREEN_BRIGHT_KEYBOARD_OFF:
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
            default:
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                break;
        }
    }

    /**
     * Subclass hook called from applySettings after the start has been logged and before
     * orientation is applied.
     */
    protected abstract void onPlatformSetup();

    /**
     * Runs the license check on the executor; the result arrives through LicenseResponseHandler.
     */
    public void checkLicenseInBackground() {
        executorService.submit(() -> checkLicense());
    }

    private void checkLicense() {
        licenseChecker.checkLicense(new LicenseResponseHandler());
    }

    /**
     * Only restricted mode hands the scheduler the license_dialog_container view to display in.
     */
    protected void showLicenseDialog() {
        if (restrictedMode)
            licenseDialogSheduler.setContainer((ViewGroup) findViewById(R.id.license_dialog_container));
    }

    /**
     * Re-enables a held keyguard lock, cancels the restart timer, stops the license scheduler and
     * releases the watchdog binding. Null checks let it run even when a field was never set.
     */
    protected void releaseResources() {
        if (keyguardLock != null) {
            keyguardLock.reenableKeyguard();

            keyguardLock = null;
        }

        if (restartTimer != null) {
            restartTimer.cancel();
            restartTimer = null;
        }

        if (licenseDialogSheduler != null) {
            licenseDialogSheduler.stop();
        }

        if (watchDogConnection != null) {
            watchDogConnection.releaseBinding();
        }
    }

    /**
     * Reverses enableKiosk under the same conditions, so deactivateStatusBar and restrictedMode
     * must still hold their enable-time values. kioskActive is cleared last; canLockScreen then
     * returns false and any running lock loop ends.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    protected void disableKiosk(Configuration2 config) {
        applyKnoxPolicies(false, config);

        if (deactivateStatusBar && restrictedMode)
            systemBarService.showStatusBar(handler);

        if (restrictedMode && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (admin.isLockTaskPermitted(getPackageName()))
                stopLockTask();
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && admin.isDeviceOwner()) {
            admin.setAppHidden("com.android.settings", false);
            admin.setAppHidden("com.google.android.googlequicksearchbox", false);
            admin.setAppHidden("com.android.launcher", false);
            admin.setAccountManagementDisabled("guest", false);
        }

        kioskActive = false;
    }

    /**
     * Lets the window show over the lock screen and dismiss the keyguard; the flags are added
     * before calling super.
     */
    @Override
    public void onAttachedToWindow() {
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        window.addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);

        super.onAttachedToWindow();
    }

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        requestWindowFeature(Window.FEATURE_PROGRESS);

        // On Android O MR1 and later, show-when-locked is also set through the activity API.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
        }

        handler = new Handler();
        pendingTasks = new ArrayList<>();

        super.onCreate(savedInstanceState);
        startKioskApp();
    }

    /**
     * Unbinds the remote service and releases resources, then logs the close and posts the
     * deactivated event after super.onDestroy.
     */
    @Override
    protected void onDestroy() {
        if (siteRemoteConnection != null) {
            unbindService(siteRemoteConnection);
            siteRemoteConnection = null;
        }

        releaseResources();

        super.onDestroy();
        logAppClosed();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Home and call keys are consumed in all four key callbacks, so they never reach default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
            return true;
        }
        return super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
            return true;
        }
        return super.onKeyMultiple(keyCode, repeatCount, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_HOME || keyCode == KeyEvent.KEYCODE_CALL) {
            return true;
        }
        return super.onKeyUp(keyCode, event);
    }

    /**
     * Back does nothing, so the kiosk cannot be left with the back key.
     */
    @Override
    public void onBackPressed() {
    }

    @Override
    protected void onResume() {
        // The shell service is started on every resume, not only on the first.
        shellExecutor.startShellService();
        super.onResume();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    public void startActivity (Intent intent) {
        // Intents without an explicit component are silently dropped, so only explicitly targeted
        // activities can be launched through this method.
        if (intent.getComponent() == null) {
            return;
        }
        super.startActivity(intent);
    }

    /**
     * Entry point from onCreate. A reset request turns Knox kiosk mode off, disables the
     * HomeController components, resets the watchdog and closes without loading settings.
     * Otherwise it sends the watchdog reload broadcast, releases the power controller and loads
     * the configuration, finishing on a load error.
     */
    protected void startKioskApp() {
        if (isResetRequested()) {
            log.warn(Log.AppNames.lanraRiaAndroid, 0, "Going to reset LanraRia due to the presence of reset.txt.");
            try {
                if (EnterpriseDeviceManager.getAPILevel() >= 24
                        && checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") == PackageManager.PERMISSION_GRANTED) {
                    EnterpriseDeviceManager edm = EnterpriseDeviceManager.getInstance(this);
                    KioskMode kioskPolicy = edm.getKioskMode();
                    kioskPolicy.disableKioskMode();
                }
            } catch (Throwable ignored) {
            }

            componentManager.disableAll();
            watchDogConnection.resetWatchDog(true);
            finish();
            return;
        }

        sendBroadcast(new Intent("com.lanraria.android.watchdog.RELOAD"));

        powerManager.release();

        configurations.loadSettings(new ConfigManager.LoadCallback() {
            private void startWith(final Configuration2 config) {
                // The Chromium command line is initialized once per process, and later starts in
                // the same process reuse it. The setting is split on single spaces after the
                // program name xwalk; e.g. "--a --b" becomes xwalk, --a, --b.
                if (!CommandLine.isInitialized()) {
                    String commandLine = config.getString("System/ChromiumCommandLine/Text/text()");
                    List<String> list = new ArrayList<>();
                    list.add("xwalk");
                    list.addAll(Arrays.asList(commandLine.split(" ")));
                    CommandLine.init(list.toArray(new String[list.size()]));
                }

                initFromSettings(config);
            }

            @Override
            public void onError(Exception ex) {
                finish();
            }

            @Override
            public void onLoaded(final Configuration2 config) {
                runOnUiThread(() -> startWith(config));
            }
        });
    }
}
