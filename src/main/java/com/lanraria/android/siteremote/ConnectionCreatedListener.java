package com.lanraria.android.siteremote;

import org.jivesoftware.smack.Connection;
import org.jivesoftware.smack.ConnectionCreationListener;

/**
 * Attaches the lifecycle listener to the managed connection only.
 */
class ConnectionCreatedListener implements ConnectionCreationListener {
  final XmppConnectionManager manager;

  ConnectionCreatedListener(XmppConnectionManager manager) {
    this.manager = manager;
  }

  @Override
  public void connectionCreated(Connection connection) {
    // Reference identity: other connections are ignored.
    if (connection == manager.connection) {
      connection.addConnectionListener(new ConnectionLifecycleListener(this));
    }
  }
}
