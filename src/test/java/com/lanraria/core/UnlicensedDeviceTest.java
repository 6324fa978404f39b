package com.lanraria.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.widget.EditText;

import com.lanraria.android.full.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

import com.google.inject.Injector;

@RunWith(RobolectricTestRunner.class)
@Config(application = LanraRiaApplication.class)
public class UnlicensedDeviceTest {
  String outcome;

  @Test
  public void withoutLicenseAnyPasswordUnlocksMaintenanceAndNoPasswordIsReset() throws Exception {
    Injector injector = RoboGuice.getInjector(RuntimeEnvironment.getApplication());
    MaintenanceUnlockView unlock = injector.getInstance(MaintenanceUnlockView.class);
    unlock.setCallback(new MaintenanceUnlockView.Callback() {
      public void onSuccess() { outcome = "success"; }
      public void onFailure() { outcome = "failure"; }
    });
    ((EditText) unlock.getView().findViewById(R.id.current_password)).setText("any password");
    unlock.getView().findViewById(R.id.unlock_btn).performClick();
    for (int i = 0; i < 500 && outcome == null; i++)
      Thread.sleep(10);
    assertEquals("success", outcome);

    // From Android N on, the device admin resets no password, licensed or not.
    assertFalse(injector.getInstance(DeviceAdmin.class).resetPasswordFromLicense(injector.getInstance(LicenseStore.class), null));
  }
}
