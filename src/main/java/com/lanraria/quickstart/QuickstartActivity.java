/*
 * Gates the launch of the kiosk home screen behind an ordered chain of setup checks that is
 * replayed on every resume. onResume waits until the device is unlocked, loadConfiguration fetches
 * the configuration, runWhenReady moves to the UI thread and may start SiteRemoteService, and
 * proceedToNextStep opens the first screen whose check still fails and returns. onActivityResult
 * turns each screen's result into a flag or ends this activity, and the next resume runs the chain
 * again from the top. When every check passes, the home component is enabled and launched and this
 * activity finishes with RESULT_OK.
 */
package com.lanraria.quickstart;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.Toast;

import app.settings.ConfigManager;
import app.settings.Configuration2;

import com.google.inject.Inject;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.lanraria.android.full.R;
import com.lanraria.browser.QuitGestureListener;
import com.lanraria.core.ActivityProvider;
import com.lanraria.core.DeviceAdmin;
import com.lanraria.core.GestureOverlayView;
import com.lanraria.core.HomeController;
import com.lanraria.core.LicenseCheckActivity;
import com.lanraria.core.LicenseStore;
import com.lanraria.core.ShellExecutor;
import com.lanraria.events.EventBusDispatcher;
import com.lanraria.events.QuitEvent;
import com.lanraria.events.Subscribe;
import com.lanraria.siteremote.Registration;
import com.lanraria.siteremote.SiteRemoteService;
import com.lanraria.ui.LanraRiaToast;
import com.lanraria.util.Log;
import com.lanraria.watchdog.WatchDogService;
import com.lanraria.watchdog.WatchDogSettings;

import org.joda.time.Duration;

import roboguice.activity.RoboActivity;
import roboguice.inject.InjectView;

public class QuickstartActivity extends RoboActivity {

  @Inject EventBusDispatcher eventBus;

  @InjectView(tag = "gesture_overlay") GestureOverlayView gestureOverlay;

  @Inject ActivityProvider activityProvider;

  @Inject KeyguardManager keyguardManager;

  @Inject ConfigManager configurations;

  @Inject LicenseStore licenseProvider;

  @Inject HomeController componentManagerInterface;

  @Inject Registration siteRemoteRegistration;

  @Inject ShellExecutor shellExecutor;

  DeviceAdmin deviceAdmin;

  KeyguardManager.KeyguardLock keyguardLock;

  /**
   * Set when the license manager reports an error, so the home step stops requesting activation
   * and falls through to an ordinary home launch.
   */
  boolean kioskUnavailable = false;

  /**
   * True until the license has been accepted; cleared only when the license screen returns without
   * cancelling.
   */
  boolean licenseCheckPending;

  boolean licenseValid;

  /**
   * Lets the device admin prompt appear once per activity instance; if admin is still inactive on
   * the next pass, the activity finishes instead.
   */
  boolean deviceAdminPrompted;

  /**
   * Read by the unlock-polling runnable posted in onResume; onPause clears it so that polling
   * stops.
   */
  boolean resumed = false;

  boolean passwordCheckPending = false;

  boolean firstRun = true;

  boolean lockCheckDone = false;

  boolean connectivityCheckDone = false;

  boolean usageStatsSkipped = false;

  boolean writeSettingsSkipped = false;

  private void activateLicense() {
    KnoxLicenseManager.getInstance().activateLicense2(this, "YOUR-KNOX-LICENSE-KEY");
  }

  private void showSetHomeToast() {
    LanraRiaToast.makeText(
            getApplicationContext(), getString(R.string.start_set_home_toast), Toast.LENGTH_LONG, 200)
        .show();
  }

  /**
   * Starts SiteRemoteService only when the registration has connection info; the callback runs
   * synchronously either way, so the chain never waits on the service.
   */
  private void startSiteRemoteThen(final Runnable callback) {
    if (siteRemoteRegistration.getConnectionInfo() != null) {
      Intent siteRemoteIntent = new Intent(this, SiteRemoteService.class);
      startService(siteRemoteIntent);
    }
    callback.run();
  }

  /**
   * Runs when the shell command calls back: storing false stops the command from being repeated,
   * then reloading the configuration re-enters the chain.
   */
  private void resetStartupChecks() {
    clearRootCheckFlag();
    loadConfiguration();
  }

  private void clearRootCheckFlag() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    SharedPreferences.Editor editor = prefs.edit();
    editor.putBoolean("shouldCheckRoot", false);
    editor.commit();
  }

  private boolean shouldCheckRoot() {
    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
    // Defaults to true, so the shell command runs on the first start before any value has been
    // stored.
    return prefs.getBoolean("shouldCheckRoot", true);
  }

  private void showSetHomeToastOnUi() {
    runOnUiThread(() -> showSetHomeToast());
  }

  private void launchAndFinish(Intent intent) {
    startActivity(intent);

    setResult(RESULT_OK);
    finish();
  }

  private void loadConfiguration() {
    configurations.loadSettings(new ConfigManager.LoadCallback() {
      @Override
      public void onLoaded(final Configuration2 config) {
        // Continues the chain through runWhenReady, which routes it to the UI thread and through
        // the SiteRemoteService startup.
        runWhenReady(() -> proceed(config));
      }

      private void proceed(final Configuration2 config) {
        proceedToNextStep(config);
      }

      @Override
      public void onError(Exception e) {
        Log.getInstance().errorWithThrowable(
                Log.AppNames.lanraRiaAndroid, 1000, "Could not load configuration", e);
        finish();
      }
    });
  }

  private void proceedToNextStep(Configuration2 config) {
      // Returns silently while a password check is outstanding or the keyguard is up; a later
      // resume retries the chain.
      if (passwordCheckPending || keyguardManager.inKeyguardRestrictedInputMode()) {
        return;
      }

      // Each step below starts one screen for result and returns, so only the first failing check
      // is handled per pass; its request code selects the matching case in onActivityResult, and
      // the order here is the order the user sees.
      if (licenseCheckPending) {
        Intent intent = new Intent(this, LicenseCheckActivity.class);
        startActivityForResult(intent, 2834);
        return;
      }

      // The skipped flags let a screen the user skipped be passed over for the rest of this
      // instance even though its check still fails.
      if (!usageStatsSkipped && UsageStatisticsActivity.needsUsageStatsPermission(this)) {
        Intent intent = new Intent(this, UsageStatisticsActivity.class);
        startActivityForResult(intent, 2839);
        return;
      }

      if (!writeSettingsSkipped && WriteSettingsActivity.needsWriteSettings(this)) {
        Intent intent = new Intent(this, WriteSettingsActivity.class);
        startActivityForResult(intent, 2841);
        return;
      }

      if (PermissionsActivity.needsPermissionsScreen(this)) {
        Intent intent = new Intent(this, PermissionsActivity.class);
        startActivityForResult(intent, 2843);
        return;
      }

      if (DrawSystemOverlaysActivity.needsOverlayPermission(this)) {
        Intent intent = new Intent(this, DrawSystemOverlaysActivity.class);
        startActivityForResult(intent, 2840);
        return;
      }

      if (IgnoreBatteryOptimizationsActivity.needsIgnoreBatteryOptimization(this)) {
        Intent intent = new Intent(this, IgnoreBatteryOptimizationsActivity.class);
        startActivityForResult(intent, 2844);
        return;
      }

      if (!connectivityCheckDone && CheckConnectivityActivity.isWifiCheckNeeded(this, config)) {
        Intent intent = new Intent(this, CheckConnectivityActivity.class);
        startActivityForResult(intent, 2837);
        return;
      }

      if (!lockCheckDone && CheckLockActivity.isLockNeeded(this, config)) {
        Intent intent = new Intent(this, CheckLockActivity.class);
        startActivityForResult(intent, 2838);
        return;
      }

      // Without an active admin the watchdog service is stopped and the admin request is shown;
      // its result (333) reloads the configuration, and a second failure on the next pass finishes
      // the activity.
      if (!deviceAdmin.isAdminActive()) {
        Intent mPingAlarmIntent = new Intent(this, WatchDogService.class);
        stopService(mPingAlarmIntent);

        if (deviceAdminPrompted == false) {
          deviceAdminPrompted = true;
          deviceAdmin.requestAdmin(this, 333);
        } else {
          finish();
        }
        return;
      }

      // Conditions stop at the first that fails, so resetPasswordFromLicense is tried only when
      // this is not the device owner, the watchdog is unneeded and enforcePasswordQuality returned
      // false; only if it also returns false is the user sent to change the password.
      if (!deviceAdmin.isDeviceOwner() &&
          WatchDogSettings.isWatchDogUnneeded(this, config) &&
          !deviceAdmin.enforcePasswordQuality() &&
          !deviceAdmin.resetPasswordFromLicense(licenseProvider, config)) {
        Intent mPingAlarmIntent = new Intent(this, WatchDogService.class);
        stopService(mPingAlarmIntent);

        deviceAdmin.requestPasswordChange(this, 444);
        LanraRiaToast.makeText(
            getApplicationContext(), getString(R.string.start_set_password), Toast.LENGTH_LONG)
            .show();
        return;
      }

      // The counterpart of the previous step for configurations that need the watchdog below API
      // 26: the user is asked to reset the password only when both clearPasswordQuality and
      // clearPassword return false.
      if (!deviceAdmin.isDeviceOwner() &&
          !WatchDogSettings.isWatchDogUnneeded(this, config) &&
          (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) &&
          !deviceAdmin.clearPasswordQuality() &&
          !deviceAdmin.clearPassword(config)) {
        Intent mPingAlarmIntent = new Intent(this, WatchDogService.class);
        stopService(mPingAlarmIntent);
        deviceAdmin.requestPasswordChange(this, 444);
        LanraRiaToast.makeText(
            getApplicationContext(), getString(R.string.start_reset_password), Toast.LENGTH_LONG)
            .show();
        return;
      }

      // Runs the shell command with a 20 second timeout and returns; the chain resumes from
      // resetStartupChecks when the command calls back.
      if (shouldCheckRoot()) {
        Intent mPingAlarmIntent = new Intent(this, WatchDogService.class);
        stopService(mPingAlarmIntent);
        shellExecutor
            .executeWithTimeout(true, Duration.millis(20000), "ls /data/")
            .setCallback(() -> resetStartupChecks());

        return;
      }

      if (!config.getBoolean("Security/DisableHomeScreen/text()")) {
        // On API 21 or later a device owner whitelists this package for lock task mode and hides
        // the listed launcher package.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
          if (deviceAdmin.isDeviceOwner()) {
            deviceAdmin.setLockTaskPackages(new String[]{getPackageName()});
            deviceAdmin.setAppHidden("com.android.launcher", true);
          }
        }

        componentManagerInterface.enableLanraRia();
        boolean kioskModeEnabledExplicitly = false;

        // Catching Throwable also swallows linkage errors from the kiosk API, so any failure falls
        // through to the ordinary home launch below.
        try {
          if (EnterpriseDeviceManager.getAPILevel() >= 24) {
            if (checkCallingOrSelfPermission("com.samsung.android.knox.permission.KNOX_KIOSK_MODE") ==
                PackageManager.PERMISSION_GRANTED) {
              EnterpriseDeviceManager.getInstance(this)
                  .getKioskMode()
                  .enableKioskMode(getPackageName());
              kioskModeEnabledExplicitly = true;
            } else if (!kioskUnavailable) {
              activateLicense();
              return;
            }
          }
        } catch (Throwable ex) {
        }


        // Resolving the home intent shows which activity the system would open for it right now.
        Intent home = componentManagerInterface.getHomeIntent();
        ResolveInfo resolveInfo =
            getPackageManager().resolveActivity(home, PackageManager.MATCH_DEFAULT_ONLY);
        if (resolveInfo == null || resolveInfo.activityInfo == null) {
          Log.getInstance().error(Log.AppNames.lanraRiaAndroid, 1000,
              "tryStartLanraRia: intent or activity info == null");
          return;
        }
        if (kioskModeEnabledExplicitly) {
          launchAndFinish(home);
          return;
        }
        if (!resolveInfo.activityInfo.packageName.equals(getPackageName())) {
          // A resolution to the package named android means no default home is set and the system
          // chooser opens; the other two listed packages are handled the same way, so the user is
          // told to pick this app and the home intent is launched.
          if (resolveInfo.activityInfo.packageName.equals("android") ||
              resolveInfo.activityInfo.packageName.equals("com.huawei.android.launcher") ||
              resolveInfo.activityInfo.packageName.equals("org.cyanogenmod.resolver")) {
            Intent mPingAlarmIntent = new Intent(this, WatchDogService.class);
            stopService(mPingAlarmIntent);
            showSetHomeToastOnUi();
            launchAndFinish(home);
            return;
          }
          // Another app is the default home activity; open its details so the default can be cleared.
          Intent mPingAlarmIntent = new Intent(this, WatchDogService.class);
          stopService(mPingAlarmIntent);
          componentManagerInterface.disableAll();
          Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
          intent.setData(Uri.fromParts("package", resolveInfo.activityInfo.packageName, null));
          startActivityForResult(intent, 666);
          LanraRiaToast.makeText(
              getApplicationContext(),
              getString(R.string.start_reset_home_activity),
              Toast.LENGTH_LONG).show();
          return;
        } else {

          // This app is already the default home, so it is launched directly.
          launchAndFinish(home);
          return;
        }
      } else {
        // With the home screen disabled in the configuration, homeless mode is enabled and its
        // launch intent is used instead.
        componentManagerInterface.enableHomeless();
        launchAndFinish(componentManagerInterface.getLaunchIntent());
      }
  }

  public void runWhenReady(final Runnable callback) {
    // runOnUiThread runs the callback immediately when already on the UI thread and posts it
    // otherwise.
    runOnUiThread(
        () -> startSiteRemoteThen(callback));
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 333:
        loadConfiguration();
        break;
      case 2836:
        // Only RESULT_OK clears the pending password check; any other result keeps the chain
        // blocked at its first step.
        passwordCheckPending = !(resultCode == Activity.RESULT_OK);
        break;
      case 2834:
        if (resultCode == Activity.RESULT_CANCELED) {
          setResult(Activity.RESULT_CANCELED);
          finish();
        } else {
          licenseCheckPending = false;
        }
        break;
      case 2835:
        licenseValid = false;
        break;
      case 2837:
        // Only a cancelled connectivity screen marks the check done; RESULT_OK leaves it to be
        // evaluated again.
        if (resultCode == Activity.RESULT_CANCELED) {
          connectivityCheckDone = true;
        }
        break;
      case 2838:
        if (resultCode == Activity.RESULT_CANCELED) {
          setResult(Activity.RESULT_CANCELED);
          finish();
        } else {
          lockCheckDone = true;
        }
        break;
      // For this screen and for 2840 and 2844, a cancel ends the whole startup, while RESULT_OK
      // lets the next pass re-check the permission.
      case 2843:
        if (resultCode == Activity.RESULT_CANCELED) {
          setResult(Activity.RESULT_CANCELED);
          finish();
        }
        break;
      case 2839:
        if (resultCode == Activity.RESULT_CANCELED) {
          usageStatsSkipped = true;
        }
        break;
      case 2841:
        if (resultCode == Activity.RESULT_CANCELED) {
          writeSettingsSkipped = true;
        }
        break;
      case 2840:
      case 2844:
        if (resultCode == Activity.RESULT_CANCELED) {
          setResult(Activity.RESULT_CANCELED);
          finish();
        }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onContentChanged() {
    super.onContentChanged();
    // RoboActivity fills @InjectView fields during super.onContentChanged, which setContentView in
    // onCreate triggers, so gestureOverlay is usable only after that call.
    gestureOverlay.addListener(new QuitGestureListener());
  }

  @Override
  protected void onCreate(Bundle icicle) {
    super.onCreate(icicle);
    activityProvider.setActivity(this);
    deviceAdmin = new DeviceAdmin(this);
    // The keyguard stays disabled for the lifetime of this activity and is re-enabled in
    // onDestroy.
    keyguardLock =
        keyguardManager.newKeyguardLock("LanraRia");

    keyguardLock.disableKeyguard();

    // A license not yet accepted makes the license screen the first step of the chain.
    licenseCheckPending = !LicenseDialog.isLicenseAccepted(this);
    licenseValid = ChecklistDialog.isShowOnStartup(this);
    deviceAdminPrompted = false;
    eventBus.register(this);

    setContentView(R.layout.quickstart);

    // Both an activation error and a deactivation reload the configuration so the home step runs
    // again; the error also sets kioskUnavailable so activation is not requested again.
    KnoxLicenseManager.getInstance().register(this, new KnoxLicenseCallback() {
      @Override
      public void onError(int errorCode, String errorMessage) {
        kioskUnavailable = true;
        loadConfiguration();
      }

      @Override
      public void onActivated() {
      }

      @Override
      public void onDeactivated() {
        loadConfiguration();
      }
    });
  }

  @Override
  protected void onDestroy() {
    keyguardLock.reenableKeyguard();
    KnoxLicenseManager.getInstance().unregister(this);
    super.onDestroy();
  }

  @Subscribe
  public void onEscGesture(QuitEvent event) {
    if (event.getShowEscDialog()) {
      // The password screen is offered only while a password check is pending; its result arrives
      // as request 2836.
      if (passwordCheckPending) {
        Intent intent = new Intent(this, CheckPasswordActivity.class);
        startActivityForResult(intent, 2836);
      }
    }
  }

  @Override
  protected void onPause() {
    resumed = false;
    super.onPause();
  }

  @Override
  protected void onResume() {
    resumed = true;

    // Posting defers the first check until onResume has returned; while the keyguard restricts
    // input the runnable re-posts itself every 100 ms, and it stops once onPause clears resumed.
    final Handler handler = new Handler(Looper.getMainLooper());
    handler.post(new Runnable() {
      @Override
      public void run() {
        if (!resumed) {
          return;
        }
        if (keyguardManager.inKeyguardRestrictedInputMode()) {
          handler.postDelayed(this, 100);
        } else {
          loadConfiguration();
        }
      }
    });

    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
  }

  @Override
  protected void onStop() {
    super.onStop();
  }
}
