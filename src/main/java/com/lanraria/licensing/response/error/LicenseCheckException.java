/*
 * Checked exception that only carries a caller-supplied message string.
 */
package com.lanraria.licensing.response.error;

public class LicenseCheckException extends Exception {
  public LicenseCheckException(String s) {
    super(s);
  }
}
