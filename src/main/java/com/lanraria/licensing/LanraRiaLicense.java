package com.lanraria.licensing;

import android.content.Context;

import com.lanraria.core.LicenseStore;
import com.lanraria.licensing.response.LicenseCallback;
import com.lanraria.licensing.response.LicensePolicy;
import com.lanraria.licensing.response.LicensePolicy.LicenseStatus;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;

/**
 * The license check: the stored license must carry a valid signature, and the device limiter of
 * the license server must grant it to this device. The policy caches the server's reply.
 */
public class LanraRiaLicense {
  private static final String deviceLimitUrl =
      "https://www.vendor.example/registrycentral/DeviceLimit.ashx?licenseKey=%s&deviceId=%s&nonce=%s&package=%s";

  private final Context context;
  private final LicenseStore licenseStore;
  private final LicensePolicy policy;
  private final String deviceId;
  private final SecureRandom random = new SecureRandom();

  public LanraRiaLicense(Context context, LicenseStore licenseStore, LicensePolicy policy, String deviceId) {
    this.context = context;
    this.licenseStore = licenseStore;
    this.policy = policy;
    this.deviceId = deviceId;
  }

  /**
   * Calls back on the calling thread, which may wait for the license server.
   */
  public void checkLicense(LicenseCallback callback) {
    if (SignedLicense.publicKey == null) {
      callback.applicationError(LicenseCallback.LicenseErrorCode.INVALID_PUBLIC_KEY);
      return;
    }
    LicenseDocument license = licenseStore.getLicense();
    if (license == null || !license.isValid()) {
      callback.dontAllow();
      return;
    }
    String licenseKey = license.getLicenseKey();
    if (policy.allowAccess(licenseKey)) {
      callback.allow();
      return;
    }
    LicenseStatus status = queryDeviceLimit(licenseKey);
    if (status == LicenseStatus.LICENSED || (status == LicenseStatus.RETRY && policy.allowRetry(licenseKey)))
      callback.allow();
    else
      callback.dontAllow();
  }

  /**
   * Asks the device limiter whether this device may use the license and hands its signed reply
   * to the policy.
   */
  LicenseStatus queryDeviceLimit(String licenseKey) {
    String nonce = Long.toString(random.nextLong() & Long.MAX_VALUE);
    String packageName = context.getPackageName();
    String reply = null;
    try {
      URL url = new URL(String.format(deviceLimitUrl, URLEncoder.encode(licenseKey, "UTF-8"),
          URLEncoder.encode(deviceId, "UTF-8"), nonce, URLEncoder.encode(packageName, "UTF-8")));
      HttpURLConnection connection = (HttpURLConnection) url.openConnection();
      if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream(), "UTF-8"));
        reply = reader.readLine();
        reader.close();
      }
    } catch (IOException e) {
      // the server could not be reached: the policy decides on a retry
    }
    return policy.processServerResponse(licenseKey, reply == null ? null : reply.trim(), SignedLicense.publicKey,
        nonce, packageName, deviceId);
  }
}
