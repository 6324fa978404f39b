package com.lanraria.browser;

import static org.junit.Assert.assertNotNull;

import com.lanraria.core.LanraRiaActivity;
import com.lanraria.core.LanraRiaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import roboguice.RoboGuice;

@RunWith(RobolectricTestRunner.class)
@Config(application = LanraRiaApplication.class)
public class UnlicensedStartTest {

  @Test
  public void withoutLicenseTheStartCheckSchedulesTheUnlicensedNotice() throws Exception {
    ProtectedActivityBase activity = Robolectric.buildActivity(LanraRiaActivity.class).get();
    RoboGuice.getInjector(activity).injectMembers(activity);
    try {
      activity.checkLicenseInBackground();
      for (int i = 0; i < 3000 && activity.licenseDialogSheduler.timer == null; i++)
        Thread.sleep(10);
      assertNotNull(activity.licenseDialogSheduler.timer);
    } finally {
      // the notice's timer would go on showing it into later tests
      activity.licenseDialogSheduler.stop();
    }
  }
}
