/*
 * Asks the user for usage access through a non-cancelable dialog and reports the choice as an
 * activity result. QuickstartActivity calls needsUsageStatsPermission to decide whether to open
 * this screen and turns a RESULT_CANCELED from Skip into its usageStatsSkipped flag. The dialog is
 * built and shown in onStart, shown again in onResume, hidden in onPause and dismissed and dropped
 * in onStop, so each visible period gets a fresh instance.
 */
package com.lanraria.quickstart;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.android.full.R;
import com.lanraria.ui.LanraRiaToast;
import com.lanraria.watchdog.ForbiddenAppGuard;

import roboguice.activity.RoboActivity;

public class UsageStatisticsActivity extends RoboActivity {

  /**
   * Stored in the default shared preferences; once true, needsUsageStatsPermission returns false
   * on every later launch whether or not access was granted.
   */
  private static String skipPrefKey = "alwaysSkipUsageStats";

  Dialog dialog;

  /**
   * Tries the usage access screen scoped to this package, then unscoped, then security settings,
   * and falls back to the top-level Settings screen, returning the first one an activity can
   * handle.
   */
  @TargetApi(Build.VERSION_CODES.LOLLIPOP)
  private static Intent getUsageAccessIntent(Context context) {
    PackageManager packageManager = context.getPackageManager();
    Intent intent = new Intent(
        Settings.ACTION_USAGE_ACCESS_SETTINGS,
        Uri.fromParts("package", context.getPackageName(), null)
    );
    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
      return intent;
    }
    intent = new Intent(Settings.ACTION_USAGE_ACCESS_SETTINGS);
    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
      return intent;
    }
    intent = new Intent(Settings.ACTION_SECURITY_SETTINGS);
    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
      return intent;
    }
    return new Intent(Settings.ACTION_SETTINGS);
  }

  public static boolean needsUsageStatsPermission(Context context) {
    // The usage access settings screen exists only from API 21, so older releases never need this
    // screen.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      return false;
    }
    return !PreferenceManager.getDefaultSharedPreferences(context).getBoolean(skipPrefKey, false) &&
        !ForbiddenAppGuard.hasUsageStatsAccess(context);
  }

  @Override
  protected void onPause() {
    super.onPause();
    dialog.hide();
  }

  @Override
  protected void onResume() {
    super.onResume();
    dialog.show();
  }

  @Override
  protected void onStart() {
    super.onStart();
    View dialogView = getLayoutInflater().inflate(R.layout.settings_permission_dialog, null);
    final CheckBox skipCheckBox = (CheckBox) dialogView.findViewById(R.id.checkbox);
    TextView faqText = (TextView) dialogView.findViewById(R.id.faq_link);
    faqText.setMovementMethod(LinkMovementMethod.getInstance());

    dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.usage_access_dialog_title)
        .setMessage(R.string.usage_access_dialog_message)
        .setCancelable(false)
        .setView(dialogView)
        .setPositiveButton(R.string.usage_access_dialog_settings, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int ignore) {
            startActivity(getUsageAccessIntent(UsageStatisticsActivity.this));
            LanraRiaToast.makeText(
                getApplicationContext(),
                getString(R.string.allow_usage_stats),
                Toast.LENGTH_LONG
            ).show();
            // RESULT_OK keeps QuickstartActivity running without marking the step skipped, so it
            // re-checks access on its next resume.
            setResult(Activity.RESULT_OK);
            finish();
          }
        })
        .setNegativeButton(R.string.usage_access_dialog_skip, new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialogInterface, int ignore) {
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(
                UsageStatisticsActivity.this).edit();
            // Stores the inverse of the checkbox: left unchecked, true is saved and the screen is
            // not offered on later runs; checked, false is saved and it can reappear.
            editor.putBoolean(skipPrefKey, !skipCheckBox.isChecked());
            editor.commit();

            setResult(Activity.RESULT_CANCELED);
            finish();
          }
        })
        .create();
    dialog.show();
  }

  @Override
  protected void onStop() {
    super.onStop();
    dialog.dismiss();
    dialog = null;
  }
}
