package com.lanraria.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.Context;

import com.lanraria.licensing.response.LicenseCallback;
import com.lanraria.licensing.response.LicensePolicy;
import com.lanraria.licensing.response.LicensePolicy.LicenseStatus;
import com.lanraria.licensing.response.Obfuscator;
import com.lanraria.licensing.response.PreferenceStore;

import licenseserver.LicenseServerStandIn;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class LicenseCheckAtStartTest {
  static final String key = "ABCDE-FGHIJ-KLMNO";
  Context context;
  PreferenceStore deviceLimiter;
  LicensePolicy policy;
  LanraRiaLicense checker;
  String deviceId;
  String outcome;

  LicenseCallback callback = new LicenseCallback() {
    public void allow() { outcome = "allow"; }
    public void dontAllow() { outcome = "dontAllow"; }
    public void applicationError(LicenseErrorCode errorCode) { outcome = errorCode.name(); }
  };

  @BeforeClass
  public static void startLicenseServer() throws Exception {
    LicenseServerStandIn.startProcess();
  }

  @Before
  public void setUp() {
    context = RuntimeEnvironment.getApplication();
    checker = DeviceIdentity.createLicense(context, null);
    deviceId = DeviceIdentity.getInstallationId(context);
    deviceLimiter = new PreferenceStore(context.getSharedPreferences("com.lanraria.licensing.LanraRiaDeviceLimiter",
        Context.MODE_PRIVATE), DeviceIdentity.getObfuscator(context));
    policy = new LicensePolicy(deviceLimiter);
  }

  @Test
  public void aLicenseSignedWithAnotherKeyDoesNotAllow() throws Exception {
    try (OutputStream os = context.openFileOutput("license", Context.MODE_PRIVATE)) {
      os.write(ForgedLicense.xml(key).getBytes(StandardCharsets.UTF_8));
    }
    checker.checkLicense(callback);
    assertEquals("dontAllow", outcome);
  }

  @Test
  public void theDeviceLimiterOfTheLicenseServerRefuses() {
    assertEquals(LicenseStatus.NOT_LICENSED, checker.queryDeviceLimit(key));
    assertEquals(LicenseStatus.NOT_LICENSED.name(), deviceLimiter.getString("cached_response", null));
    assertFalse(policy.allowAccess(key));
    assertFalse(policy.allowRetry(key));
  }

  @Test
  public void anUnsignedGrantIsARefusalAndAnUnreachableServerNoGrant() {
    String grant = "0|5|nonce-1|" + context.getPackageName() + "|" + deviceId + "|" + Long.MAX_VALUE + ":";
    assertEquals(LicenseStatus.NOT_LICENSED, policy.processServerResponse(key, grant, SignedLicense.publicKey,
        "nonce-1", context.getPackageName(), deviceId));
    assertFalse(policy.allowAccess(key));
    assertEquals(LicenseStatus.RETRY, policy.processServerResponse(key, null, SignedLicense.publicKey,
        "nonce-2", context.getPackageName(), deviceId));
    assertFalse(policy.allowRetry(key));
  }

  @Test
  public void storedValuesAreBoundToTheirNameAndDevice() {
    deviceLimiter.putString("cached_response", "LICENSED");
    deviceLimiter.commit();
    String stored = context.getSharedPreferences("com.lanraria.licensing.LanraRiaDeviceLimiter", Context.MODE_PRIVATE)
        .getString("cached_response", null);
    context.getSharedPreferences("com.lanraria.licensing.LanraRiaDeviceLimiter", Context.MODE_PRIVATE).edit()
        .putString("active_license", stored).commit();
    assertEquals("RETRY", deviceLimiter.getString("active_license", "RETRY"));
    PreferenceStore otherDevice = new PreferenceStore(context.getSharedPreferences(
        "com.lanraria.licensing.LanraRiaDeviceLimiter", Context.MODE_PRIVATE), new Obfuscator(context.getPackageName(), "another-device"));
    assertEquals("RETRY", otherDevice.getString("cached_response", "RETRY"));
  }
}
