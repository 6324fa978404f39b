/*
 * Background loop that reconnects and logs in while the manager allows it. Before each attempt it
 * waits a delay and reports the countdown every second. On exit it clears the manager's thread
 * reference, so reconnect() can start a new thread.
 */
package com.lanraria.siteremote;

import android.util.Log;

class ReconnectThread extends Thread {
  private int attempts = 0;
  final XmppConnectionManager manager;
  ReconnectThread(XmppConnectionManager manager) {
    this.manager = manager;
  }

  /**
   * Up to 7 attempts this gives 10 seconds, up to 13 it gives 60, and after that 300.
   */
  private int timeDelay() {
    if (attempts > 13) {
      return 5 * 60; // five minutes
    } else if (attempts > 7) {
      return 60; // directly one minute
    } else {
      return 10;   // directly ten seconds
    }
  }

  @Override
  public void run() {
    while (manager.isReconnectionAllowed()) {
      // Sleep 

      int remainingSeconds = timeDelay();
      // The condition is rechecked every second, so disconnect() or a restored session ends the
      // wait within about a second.
      while (manager.isReconnectionAllowed() && remainingSeconds > 0) {
        try {
          Thread.sleep(1000);
          remainingSeconds--;
          manager.notifyAttemptToReconnectIn(remainingSeconds);
        } catch (InterruptedException e1) {
          e1.printStackTrace();
          manager.notifyReconnectionFailed(e1);
        }
      }

      // Makes a reconnection attempt
      try {
        if (manager.isReconnectionAllowed()) {
          manager.connection.connect();
          // Login is skipped when the connection is already authenticated. The service presence is
          // sent either way, and onConnected runs last.
          if (manager.connection.isAuthenticated()==false) {
              manager.connection.login(manager.username,manager.password,manager.resource);
          } else {
              Log.d("SiteRemote Client", String.format("XmppConnectionManager: Already logged in."));  
          }
          manager.connection.loginService();
          if (manager.onConnected != null) {
            manager.onConnected.run();
          }
        }
      }

      catch (Exception e) {
        Log.d("SiteRemote Client", String.format("XmppConnectionManager: Failed to reconnected." + e.getMessage()));  
        manager.notifyReconnectionFailed(e);
      }
    }
    manager.reconnectionThread = null;
 }
}
