/*
 * Loads the native library when the class is first used and exposes its two native calls, plus
 * getAbi, which returns the device's primary ABI.
 */
package com.lanraria.watchdog;

import android.os.Build;

import com.google.inject.Inject;

public class ForegroundHelper {
  static {
    System.loadLibrary("lanraria-lib");
  }

  native public void killParentlessProcesses();

  native public boolean supportsNeon();

  @Inject
  public ForegroundHelper() {
  }

  public String getAbi() {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
      String abis[] = Build.SUPPORTED_ABIS;
      return abis.length > 0 ? Build.SUPPORTED_ABIS[0] : "";
    }

    return Build.CPU_ABI;
  }

}
