/*
 * Checked exception that only carries a caller-supplied message string.
 */
package com.lanraria.licensing.response;

public class ResponseFormatException extends Exception {
  public ResponseFormatException(String s) {
    super(s);
  }
}
