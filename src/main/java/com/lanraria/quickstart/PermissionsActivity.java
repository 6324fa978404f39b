/*
 * Walks the user through granting the runtime permissions in requiredPermissions and reports the
 * outcome as an activity result. The first onResume asks the system for every permission still
 * missing; onRequestPermissionsResult then sets the two flags, and the resume that follows the
 * system prompt either finishes with RESULT_OK or shows a non-cancelable dialog. That dialog is
 * rebuilt in each onStart, hidden in onPause and discarded in onStop, so onStart must run before
 * onResume touches it. Its Settings button returns RESULT_OK and Quit returns RESULT_CANCELED.
 */
package com.lanraria.quickstart;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lanraria.android.full.R;
import com.lanraria.ui.LanraRiaToast;

import java.util.ArrayList;
import java.util.List;

import roboguice.activity.RoboActivity;

public class PermissionsActivity extends RoboActivity {

  /**
   * Both hasAllPermissions and getMissingPermissions read this list, so adding an entry makes the
   * screen appear until that permission is granted.
   */
  private static String[] requiredPermissions = new String[]{
      Manifest.permission.ACCESS_COARSE_LOCATION,
      Manifest.permission.ACCESS_FINE_LOCATION,
      Manifest.permission.CAMERA,
      Manifest.permission.WRITE_EXTERNAL_STORAGE,
      Manifest.permission.RECORD_AUDIO
  };

  Dialog dialog;

  /**
   * Stays false until the system reports back on request code 1, so onResume issues the request
   * only once per activity instance.
   */
  boolean permissionsRequested = false;

  boolean permissionsDenied = false;

  /**
   * Returns the first of three settings screens that some activity can handle: this app's details
   * page, then the app list, and otherwise the top-level Settings screen.
   */
  @TargetApi(Build.VERSION_CODES.M)
  private static Intent getAppSettingsIntent(Context context) {
    PackageManager packageManager = context.getPackageManager();
    Intent intent = new Intent(
        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
        Uri.fromParts("package", context.getPackageName(), null)
    );
    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
      return intent;
    }
    intent = new Intent(Settings.ACTION_APPLICATION_SETTINGS);
    if (packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY) != null) {
      return intent;
    }
    return new Intent(Settings.ACTION_SETTINGS);
  }

  @TargetApi(Build.VERSION_CODES.M)
  private static String[] getMissingPermissions(Context context) {
    List<String> missing = new ArrayList<>(requiredPermissions.length);
    for (String permission : requiredPermissions) {
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        missing.add(permission);
      }
    }
    return missing.toArray(new String[missing.size()]);
  }

  @TargetApi(Build.VERSION_CODES.M)
  private static boolean hasAllPermissions(Context context) {
    for (String permission : requiredPermissions) {
      if (context.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares results index by index up to permissions.length; an empty result, which the platform
   * delivers when the request is interrupted, counts as all granted.
   */
  private static boolean allGranted(String[] permissions, int[] grantResult) {
    for (int i = 0; i < permissions.length; ++i) {
      if (grantResult[i] != PackageManager.PERMISSION_GRANTED) {
        return false;
      }
    }
    return true;
  }

  private void onSettingsClicked(DialogInterface dialogInterface, int which) {
    startActivity(getAppSettingsIntent(this));
    LanraRiaToast.makeText(getApplicationContext(),
        getString(R.string.permissions_settings), Toast.LENGTH_LONG).show();
    // RESULT_OK keeps QuickstartActivity running, so it re-runs its checks on its next resume and
    // reopens this screen if a permission is still missing.
    setResult(Activity.RESULT_OK);
    finish();
  }

  private void onQuitClicked(DialogInterface dialogInterface, int which) {
    // QuickstartActivity finishes as well when this screen is cancelled.
    setResult(Activity.RESULT_CANCELED);
    finish();
  }

  public static boolean needsPermissionsScreen(Context context) {
    // Below API 23 permissions are granted at install time, and the check also keeps
    // checkSelfPermission, which exists only from API 23, off older releases.
    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M &&
        !hasAllPermissions(context)) {
      return true;
    }
    return false;
  }

  @Override
  protected void onPause() {
    super.onPause();
    dialog.hide();
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResult) {
    if (requestCode == 1) {
      permissionsRequested = true;
      permissionsDenied = !allGranted(permissions, grantResult);
    }
  }

  @Override
  @TargetApi(Build.VERSION_CODES.M)
  protected void onResume() {
    super.onResume();
    // Runs again after the system permission prompt closes, and the flags set in
    // onRequestPermissionsResult then choose between the dialog and finishing.
    if (!permissionsRequested) {
      requestPermissions(getMissingPermissions(this), 1);
    } else if (permissionsDenied) {
      dialog.show();
    } else {
      setResult(Activity.RESULT_OK);
      finish();
    }
  }

  @Override
  protected void onStart() {
    super.onStart();
    View dialogView = getLayoutInflater().inflate(R.layout.settings_permissions_required_dialog, null);
    TextView faqText = (TextView) dialogView.findViewById(R.id.faq_link);
    faqText.setMovementMethod(LinkMovementMethod.getInstance());

    dialog = new AlertDialog.Builder(this)
        .setTitle(R.string.permissions_dialog_title)
        .setMessage(R.string.permissions_dialog_message)
        .setCancelable(false)
        .setView(dialogView)
        .setPositiveButton(R.string.permissions_dialog_settings,
            (dialogInterface, which) -> onSettingsClicked(dialogInterface, which))
        .setNegativeButton(R.string.permissions_quit,
            (dialogInterface, which) -> onQuitClicked(dialogInterface, which))
        .create();
  }

  @Override
  protected void onStop() {
    super.onStop();
    dialog.dismiss();
    dialog = null;
  }
}
