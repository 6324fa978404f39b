/*
 * Splits a signed license response into its pipe-delimited payload and its signature, and fills
 * the public fields from the payload; toString rebuilds the payload in the same field order
 * without the signature. For example, "0|3|n|pkg|dev|100:sig" gives responseCode 0, retryCount 3,
 * nonce "n", validUntil 100 and signature "sig".
 */
package com.lanraria.licensing.response;

import android.text.TextUtils;

import java.util.Iterator;
import java.util.regex.Pattern;

class LicenseResponse {
  public String signature;
  public int responseCode;
  public int retryCount;
  public String nonce;
  public String packageName;
  public String deviceId;
  public long validUntil;

  public static LicenseResponse parse(String response) {
    TextUtils.StringSplitter signedSplitter = new TextUtils.SimpleStringSplitter(':');
    signedSplitter.setString(response);

    Iterator<String> signedItems = signedSplitter.iterator();

    if (!signedItems.hasNext()) throw new IllegalArgumentException("Blank response.");

    String signedInfo = signedItems.next();
    // A response with no colon part yields an empty signature, and any pieces after the second
    // colon-separated piece are ignored.
    String signature = signedItems.hasNext() ? signedItems.next() : "";

    // TextUtils.split takes a regex, so the bar is quoted to split on the literal character rather
    // than on alternation.
    String[] items = TextUtils.split(signedInfo, Pattern.quote("|"));
    // Fields past the sixth are ignored; a non-numeric code, retry count or validUntil throws
    // NumberFormatException from the parse calls below.
    if (items.length < 6) throw new IllegalArgumentException("Wrong number of fields.");

    LicenseResponse licenseResponse = new LicenseResponse();

    licenseResponse.signature = signature;
    licenseResponse.responseCode = Integer.parseInt(items[0]);
    licenseResponse.retryCount = Integer.parseInt(items[1]);
    licenseResponse.nonce = items[2];
    licenseResponse.packageName = items[3];
    licenseResponse.deviceId = items[4];
    licenseResponse.validUntil = Long.parseLong(items[5]);

    return licenseResponse;
  }

  @Override
  public String toString() {
    final String separator = "|";
    final Object[] objects = {
        responseCode, retryCount, nonce, packageName, deviceId, validUntil
    };

    return TextUtils.join(separator, objects);
  }
}
