/*
 * Periodic expiry sweep. A BlackboardException is printed rather than thrown, which keeps the
 * fixed-rate schedule running, since a periodic task that throws is never rerun.
 */
package com.lanraria.android.siteremote.blackboard;

class ExpiredRemovalTask implements Runnable {
  final BlackboardComponent component;

  ExpiredRemovalTask(BlackboardComponent component) {
    this.component = component;
  }

  @Override
  public void run() {
    try {
      if (component.blackboardManager != null) {
        component.blackboardManager.RemoveExpired();
      }
    } catch (BlackboardException e) {
      e.printStackTrace();
    }
  }
}
