/*
 * Plain holder copying supported-client count, name and key from a LicenseDocument, or left at
 * defaults.
 */
package com.lanraria.licensing;

/**
 * Holds the basic data of a license.
 */
public class LicenseData {

  public int SupportedClients;
  public String LicenseName;
  public String LicenseKey;

  public LicenseData() {

  }

  public LicenseData(LicenseDocument license) {
    SupportedClients = license.getSupportedClients();
    LicenseName = license.getLicenseName();
    LicenseKey = license.getLicenseKey();
  }
  
}
