package com.lanraria.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanraria.android.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;


/**
 * The set-up steps that ask for a system setting: each shows its dialog, its settings button opens
 * the system screen and answers RESULT_OK, its skip or quit answers RESULT_CANCELED.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickstartStepScreensTest {

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog start(ActivityController<?> controller) {
        android.app.Dialog before = ShadowAlertDialog.getLatestDialog();
        controller.setup();
        // a screen may build its dialog once the settings have loaded
        for (int i = 0; i < 3000 && ShadowAlertDialog.getLatestDialog() == before; i++) {
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    @Test
    public void writeSettingsSkipStoresTheChoiceAndSettingsOpensTheSystemScreen() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        assertTrue(WriteSettingsActivity.needsWriteSettings(app));

        // the box asks again on the next start: left unchecked, the skip is kept
        ActivityController<WriteSettingsActivity> skipped = Robolectric.buildActivity(WriteSettingsActivity.class);
        AlertDialog dialog = start(skipped);
        assertFalse(((CheckBox) dialog.findViewById(R.id.checkbox)).isChecked());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(skipped.get()).getResultCode());
        assertTrue(skipped.get().isFinishing());
        assertFalse(WriteSettingsActivity.needsWriteSettings(app));

        ActivityController<WriteSettingsActivity> opened = Robolectric.buildActivity(WriteSettingsActivity.class);
        click(start(opened), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(opened.get()).getResultCode());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(opened.get()).getNextStartedActivity().getAction());
        // the toast is LanraRiaToast's own layout, centred
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(R.id.text);
        assertEquals(app.getString(R.string.allow_write_settings), toastText.getText().toString());
        assertEquals(Gravity.CENTER, ShadowToast.getLatestToast().getGravity());
    }

    @Test
    public void overlayStepQuitsOnRefusalAndOpensTheOverlaySettings() {
        assertTrue(DrawSystemOverlaysActivity.needsOverlayPermission(RuntimeEnvironment.getApplication()));

        ActivityController<DrawSystemOverlaysActivity> refused = Robolectric.buildActivity(DrawSystemOverlaysActivity.class);
        click(start(refused), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused.get()).getResultCode());

        ActivityController<DrawSystemOverlaysActivity> granted = Robolectric.buildActivity(DrawSystemOverlaysActivity.class);
        click(start(granted), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(granted.get()).getResultCode());
        Intent settings = shadowOf(granted.get()).getNextStartedActivity();
        assertEquals(Settings.ACTION_SETTINGS, settings.getAction());
    }

    @Test
    public void permissionsStepAsksOnceAndShowsTheQuitDialogWhenRefused() {
        Application app = RuntimeEnvironment.getApplication();
        assertTrue(PermissionsActivity.needsPermissionsScreen(app));

        ActivityController<PermissionsActivity> controller = Robolectric.buildActivity(PermissionsActivity.class).setup();
        PermissionsActivity activity = controller.get();
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(5, asked.length);

        int[] results = new int[asked.length];
        results[0] = PackageManager.PERMISSION_DENIED;
        activity.onRequestPermissionsResult(1, asked, results);
        controller.pause().resume();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        assertFalse(PermissionsActivity.needsPermissionsScreen(app));
    }

    @Test
    public void wifiPromptOpensTheWifiSettingsOrIsSkipped() {
        ActivityController<CheckConnectivityActivity> yes = Robolectric.buildActivity(CheckConnectivityActivity.class);
        click(start(yes), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(yes.get()).getResultCode());
        assertEquals(Settings.ACTION_WIFI_SETTINGS, shadowOf(yes.get()).getNextStartedActivity().getAction());

        ActivityController<CheckConnectivityActivity> no = Robolectric.buildActivity(CheckConnectivityActivity.class);
        click(start(no), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(no.get()).getResultCode());
    }

    @Test
    public void usageAccessIsAskedUntilGrantedOrSkipped() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_IGNORED);
        assertTrue(UsageStatisticsActivity.needsUsageStatsPermission(app));

        ActivityController<UsageStatisticsActivity> opened = Robolectric.buildActivity(UsageStatisticsActivity.class);
        click(start(opened), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(opened.get()).getResultCode());
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(opened.get()).getNextStartedActivity().getAction());

        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                android.os.Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        assertFalse(UsageStatisticsActivity.needsUsageStatsPermission(app));
    }

    @Test
    public void theLockScreenNoticeIsAcknowledgedOnceOrEndsTheSetUp() {
        Application app = RuntimeEnvironment.getApplication();
        ActivityController<CheckLockActivity> refused = Robolectric.buildActivity(CheckLockActivity.class);
        click(start(refused), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused.get()).getResultCode());
        assertTrue(CheckLockActivity.isLockNeeded(app, null));

        ActivityController<CheckLockActivity> accepted = Robolectric.buildActivity(CheckLockActivity.class);
        click(start(accepted), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Activity.RESULT_OK, shadowOf(accepted.get()).getResultCode());
        assertFalse(CheckLockActivity.isLockNeeded(app, null));
    }
}
