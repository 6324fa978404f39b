package com.lanraria.licensing.response;

/**
 * Receives the result of LanraRiaLicense.checkLicense.
 */
public interface LicenseCallback {

  enum LicenseErrorCode {
    /** The public key built into the app could not be created. */
    INVALID_PUBLIC_KEY
  }

  void allow();

  void dontAllow();

  void applicationError(LicenseErrorCode errorCode);
}
