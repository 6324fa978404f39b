package com.lanraria.licensing;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.app.Application;

import com.lanraria.licensing.soap.ActivationResponse;
import com.lanraria.licensing.soap.RegistryClient;

import licenseserver.LicenseServerStandIn;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseActivationTest {

  @BeforeClass
  public static void startLicenseServer() throws Exception {
    LicenseServerStandIn.startProcess();
  }

  @Test
  public void theLicenseRegistryRefusesTheActivation() throws Exception {
    ActivationResponse response = new RegistryClient("https://www.vendor.example/registrycentral/ClientLicenses.asmx")
        .activate("ABCDE-FGHIJ-KLMNO", new ComputerInfo(RuntimeEnvironment.getApplication()));
    assertFalse(response.success);
    assertNull(response.licenseXml);
  }
}
