package app.settings;

import static org.junit.Assert.assertFalse;

import android.app.Application;

import licenseserver.LicenseServerStandIn;
import licensing.soap.LicenseClient;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseInfoUploadTest {

  @BeforeClass
  public static void startLicenseServer() throws Exception {
    LicenseServerStandIn.startProcess();
  }

  @Test
  public void theLicenseServerRefusesTheUploadedSettings() throws Exception {
    XmlConfiguration settings = new XmlConfiguration(new ByteArrayInputStream(
        "<Settings><Security><DefinePassword><Password>secret</Password></DefinePassword></Security></Settings>"
            .getBytes(StandardCharsets.UTF_8)));
    assertFalse(settings.submitLicenseInfo(1, "{0F8FAD5B-D9CB-469F-A165-70867728950E}", "2.11 build 8554"));
    // the refusal is the server's reply, not a failed call: the client reads it without an exception
    assertFalse(new LicenseClient("https://licensing.example/License/Configuration.asmx").sendConfiguration(1, "H4sI", "{0}"));
  }
}
