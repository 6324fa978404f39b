package com.lanraria.licensing.response;

import android.util.Base64;

import java.security.PublicKey;
import java.security.Signature;

/**
 * Decides whether the license may run on this device from the signed replies of the license
 * server's device limiter, which it caches in the device limiter's preferences.
 */
public class LicensePolicy {

  public enum LicenseStatus {
    LICENSED, NOT_LICENSED, RETRY
  }

  private final PreferenceStore store;

  public LicensePolicy(PreferenceStore store) {
    this.store = store;
  }

  private boolean isLicensed(String licenseKey) {
    return licenseKey.equals(store.getString("active_license", ""))
        && LicenseStatus.LICENSED.name().equals(store.getString("cached_response", LicenseStatus.RETRY.name()));
  }

  /**
   * True while the cached reply for this key grants the license and is still valid.
   */
  public boolean allowAccess(String licenseKey) {
    return isLicensed(licenseKey) && System.currentTimeMillis() <= Long.parseLong(store.getString("cached_until", "0"));
  }

  /**
   * True while the server could not be reached fewer times than the last granting reply allows.
   */
  public boolean allowRetry(String licenseKey) {
    return isLicensed(licenseKey)
        && Integer.parseInt(store.getString("retries", "0")) <= Integer.parseInt(store.getString("max_retries", "0"));
  }

  /**
   * Takes the server's reply (null when the server could not be reached) and caches the result.
   * A reply that does not parse, is not signed with publicKey, or was not made for this nonce,
   * package and device, is a refusal.
   */
  public LicenseStatus processServerResponse(String licenseKey, String reply, PublicKey publicKey,
      String nonce, String packageName, String deviceId) {
    if (reply == null) {
      store.putString("retries", Integer.toString(Integer.parseInt(store.getString("retries", "0")) + 1));
      store.commit();
      return LicenseStatus.RETRY;
    }
    LicenseStatus status = LicenseStatus.NOT_LICENSED;
    try {
      LicenseResponse response = LicenseResponse.parse(reply);
      Signature signature = Signature.getInstance("SHA1withRSA");
      signature.initVerify(publicKey);
      signature.update(response.toString().getBytes("UTF-8"));
      if (signature.verify(Base64.decode(response.signature, Base64.DEFAULT))
          && response.responseCode == 0 && response.nonce.equals(nonce)
          && response.packageName.equals(packageName) && response.deviceId.equals(deviceId)) {
        status = LicenseStatus.LICENSED;
        store.putString("cached_until", Long.toString(response.validUntil));
        store.putString("max_retries", Integer.toString(response.retryCount));
      }
    } catch (Exception e) {
      // unreadable or unsigned replies are refusals
    }
    store.putString("active_license", licenseKey);
    store.putString("cached_response", status.name());
    store.putString("retries", "0");
    store.commit();
    return status;
  }
}
