package com.lanraria.licensing;

/**
 * Works out how many devices a license may run on.
 */
public class DeviceLicenseChecker {

  /**
   * The supported clients of a valid license, 0 for an invalid one; maintenance info does not
   * change the count.
   */
  public static int computeDeviceLimit(LicenseDocument license, SignedLicense maintenance) {
    return license.isValid() ? license.getSupportedClients() : 0;
  }
}
