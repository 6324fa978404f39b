package com.lanraria.quickstart;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import app.settings.ConfigManager;
import app.settings.Configuration2;
import security.password.PasswordHasher;

import com.lanraria.android.full.R;
import com.lanraria.core.HomeScreenHost;
import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.LicenseCheckActivity;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowSettings;

import roboguice.RoboGuice;

/**
 * The launcher's set-up wizard: the licence step, the battery request, the hand-over to the home screen once every step
 * is done, and the escape password.
 */
@RunWith(RobolectricTestRunner.class)
public class QuickstartTest {
    Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
    }

    @After
    public void endTheProcess() {
        HomeScreenHost.endProcess(app);
    }

    @Test
    @Config(qualifiers = "w320dp-h240dp")  // a screen too small for the whole licence text
    public void theLicenceIsAcceptedOnlyAfterReadingItToTheEnd() {
        assertFalse(LicenseDialog.isLicenseAccepted(app));
        LicenseCheckActivity check = Robolectric.buildActivity(LicenseCheckActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());

        ListView text = dialog.findViewById(R.id.list_view);
        assertTrue(text.getLastVisiblePosition() < text.getCount() - 1);
        text.scrollListBy(text.getHeight() / 2);
        assertFalse(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        for (int i = 0; i < text.getCount(); i++) {
            text.scrollListBy(text.getHeight());
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.getButton(DialogInterface.BUTTON_POSITIVE).isEnabled());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Activity.RESULT_OK, shadowOf(check).getResultCode());
        assertTrue(LicenseDialog.isLicenseAccepted(app));
    }

    /** The steps before device admin, done as a person would have done them. */
    void passTheFirstSteps() {
        app.getSharedPreferences("com.lanraria.licensing.displayoptions", 0).edit()
                .putInt("licenseAccepted", LicenseDialog.acceptedLicenseState((com.lanraria.core.LanraRiaApplication) app).ordinal())
                .putInt("acceptedOnVersion", LicenseDialog.getAcceptedVersion((com.lanraria.core.LanraRiaApplication) app)).commit();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        ShadowSettings.setCanDrawOverlays(true);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putBoolean("lockDialogAccepted", true).putBoolean("shouldCheckRoot", false).commit();
    }

    Intent nextScreen(Activity activity) throws Exception {
        AtomicReference<Intent> started = new AtomicReference<>();
        HomeScreenHost.await("the wizard starts the next screen", () -> {
            started.set(shadowOf(activity).getNextStartedActivity());
            return started.get() != null;
        });
        return started.get();
    }

    @Test
    public void withEveryStepDoneTheLauncherHandsOverToTheHomeScreen() throws Exception {
        HomeScreenHost.setUpDevice(app);
        passTheFirstSteps();

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo wizard = app.getPackageManager().resolveActivity(launcher, 0);
        assertEquals(QuickstartActivity.class.getName(), wizard.activityInfo.name);

        QuickstartActivity quickstart = Robolectric.buildActivity(QuickstartActivity.class, launcher).setup().get();
        Intent started = nextScreen(quickstart);
        assertTrue(started.toString(), started.hasCategory(Intent.CATEGORY_HOME));
        ResolveInfo home = app.getPackageManager().resolveActivity(started, 0);
        assertEquals(LanraRiaActivity.class.getName(), home.activityInfo.name);
        assertTrue(quickstart.isFinishing());
    }

    @Test
    public void refusingDeviceAdminTwiceEndsTheSetUp() throws Exception {
        passTheFirstSteps();
        ActivityController<QuickstartActivity> controller = Robolectric.buildActivity(QuickstartActivity.class).setup();
        Intent ask = nextScreen(controller.get());
        assertEquals(DevicePolicyManager.ACTION_ADD_DEVICE_ADMIN, ask.getAction());
        assertFalse(controller.get().isFinishing());

        shadowOf(controller.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        HomeScreenHost.await("the wizard gives up", () -> controller.get().isFinishing());
    }

    @Test
    public void decliningTheBatteryRequestEndsThatStep() {
        // the system's screen for the request
        ComponentName settings = new ComponentName("com.android.settings", "com.android.settings.RequestIgnoreBatteryOptimizations");
        IntentFilter request = new IntentFilter(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
        request.addCategory(Intent.CATEGORY_DEFAULT);
        request.addDataScheme("package");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(settings);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(settings, request);

        ActivityController<IgnoreBatteryOptimizationsActivity> controller = Robolectric.buildActivity(IgnoreBatteryOptimizationsActivity.class).setup();
        Intent ask = shadowOf(controller.get()).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, ask.getAction());
        controller.pause().stop();
        shadowOf(controller.get()).receiveResult(ask, Activity.RESULT_CANCELED, null);
        controller.restart().start().resume();
        assertTrue(controller.get().isFinishing());
        assertNull(shadowOf(controller.get()).getNextStartedActivityForResult());
    }

    void setPassword(String password) throws Exception {
        ConfigManager configurations = RoboGuice.getInjector(app).getInstance(ConfigManager.class);
        Configuration2 settings = HomeScreenHost.loadSettings(configurations);
        String hash = RoboGuice.getInjector(app).getInstance(PasswordHasher.class).hashPassword(password);
        settings.getDocument().getElementsByTagName("DefinePassword").item(0).getFirstChild().setTextContent(hash);
    }

    Activity enterPassword(String password) throws Exception {
        CheckPasswordActivity check = Robolectric.buildActivity(CheckPasswordActivity.class).setup().get();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.current_password)).setText(password);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        HomeScreenHost.await("the password is checked", () -> check.isFinishing());
        return check;
    }

    @Test
    public void theEscapePasswordLetsOnlyTheRightPasswordThrough() throws Exception {
        setPassword("open sesame");
        assertEquals(Activity.RESULT_CANCELED, shadowOf(enterPassword("guess")).getResultCode());
        assertEquals(Activity.RESULT_OK, shadowOf(enterPassword("open sesame")).getResultCode());
    }
}
