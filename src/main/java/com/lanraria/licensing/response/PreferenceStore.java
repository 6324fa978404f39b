package com.lanraria.licensing.response;

import android.content.SharedPreferences;

/**
 * Shared preferences whose values are stored obfuscated. Writes are collected until commit.
 */
public class PreferenceStore {
  private final SharedPreferences preferences;
  private final Obfuscator obfuscator;
  private SharedPreferences.Editor editor;

  public PreferenceStore(SharedPreferences preferences, Obfuscator obfuscator) {
    this.preferences = preferences;
    this.obfuscator = obfuscator;
  }

  public void putString(String key, String value) {
    if (editor == null)
      editor = preferences.edit();
    editor.putString(key, obfuscator.obfuscate(value, key));
  }

  /**
   * A missing value, or one that was altered or copied from elsewhere, gives defValue.
   */
  public String getString(String key, String defValue) {
    String value = preferences.getString(key, null);
    if (value == null)
      return defValue;
    try {
      return obfuscator.unobfuscate(value, key);
    } catch (ResponseFormatException e) {
      return defValue;
    }
  }

  public void commit() {
    if (editor != null) {
      editor.commit();
      editor = null;
    }
  }
}
