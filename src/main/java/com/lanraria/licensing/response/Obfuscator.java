package com.lanraria.licensing.response;

import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts stored license values with a key bound to this app and device, so that they can
 * neither be edited nor copied to another device. Each value is bound to its preference key.
 */
public class Obfuscator {
  private static final String header = "com.lanraria.licensing.Obfuscator-1|";
  private final SecretKeySpec key;
  private final IvParameterSpec iv;

  public Obfuscator(String packageName, String deviceId) {
    try {
      byte[] digest = MessageDigest.getInstance("SHA-256")
          .digest((packageName + "|" + deviceId).getBytes(StandardCharsets.UTF_8));
      key = new SecretKeySpec(Arrays.copyOfRange(digest, 0, 16), "AES");
      iv = new IvParameterSpec(Arrays.copyOfRange(digest, 16, 32));
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  public String obfuscate(String original, String name) {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.ENCRYPT_MODE, key, iv);
      byte[] data = (header + name + "|" + original).getBytes(StandardCharsets.UTF_8);
      return Base64.encodeToString(cipher.doFinal(data), Base64.NO_WRAP);
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException(e);
    }
  }

  /**
   * @throws ResponseFormatException when the value was not made by obfuscate for this name, app
   *     and device.
   */
  public String unobfuscate(String obfuscated, String name) throws ResponseFormatException {
    try {
      Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
      cipher.init(Cipher.DECRYPT_MODE, key, iv);
      String data = new String(cipher.doFinal(Base64.decode(obfuscated, Base64.NO_WRAP)), StandardCharsets.UTF_8);
      String prefix = header + name + "|";
      if (!data.startsWith(prefix))
        throw new ResponseFormatException("Value stored under another name.");
      return data.substring(prefix.length());
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new ResponseFormatException("Value cannot be read: " + e.getMessage());
    }
  }
}
