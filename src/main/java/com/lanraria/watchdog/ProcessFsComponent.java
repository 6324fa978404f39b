/*
 * Runs the native killParentlessProcesses cleanup on every 64th scheduler call, and only below API
 * 23.
 */
package com.lanraria.watchdog;

import android.content.Context;
import android.os.Build;

import com.google.inject.Inject;

public class ProcessFsComponent implements WatchDogComponent {
  Context context;

  @Inject
  public ProcessFsComponent(Context context) {
    this.context = context;
    helper = new ForegroundHelper();
  }

  @Override
  public void destroy() {

  }

  int tick = 0;
  ForegroundHelper helper;

  @Override
  public void run() {
    // The first call runs the cleanup; with the scheduler's 50 ms sleep, the next one comes about
    // 3.2 seconds later at the earliest.
    if (tick++ % 64 != 0) {
      return;
    }

    // native cleanup only below API 23 (M)
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
      helper.killParentlessProcesses();
  }
}
