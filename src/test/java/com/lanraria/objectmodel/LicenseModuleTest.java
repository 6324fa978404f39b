package com.lanraria.objectmodel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.lanraria.core.LanraRiaApplication;

import licenseserver.LicenseServerStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = LanraRiaApplication.class)
public class LicenseModuleTest {

  @BeforeClass
  public static void startLicenseServer() throws Exception {
    LicenseServerStandIn.startProcess();
  }

  @Test
  public void activationFromThePageIsRefusedAndNothingIsStored() throws Exception {
    Page page = new Page();
    page.result("license.registerLicense", "ABCDE-FGHIJ-KLMNO", 81);
    // LicenseActivator.activate: 2, the registry sent no license
    assertTrue(page.awaitCallback("[81,").contains("[81,null,2]"));
    Context context = RuntimeEnvironment.getApplication();
    assertFalse(new File(context.getFilesDir(), "license").exists());
    assertTrue(context.getSharedPreferences("com.lanraria.licensing.LanraRiaDeviceLimiter", Context.MODE_PRIVATE).getAll().isEmpty());
  }

  @Test
  public void validateAnswersUnlicensedAndTheEditionFollowsThePackage() throws Exception {
    Page page = new Page();
    page.result("license.validate", 82);
    assertTrue(page.awaitCallback("[82,").contains("[82,false]"));
    assertEquals(true, page.result("license.isFullVersion"));
    assertEquals(false, page.result("license.isLiteVersion"));
  }
}
