/*
 * Watches for newly created XMPP connections and attaches a lifecycle listener only to the one its
 * manager holds. Other connections are ignored.
 */
package com.lanraria.siteremote;

import org.jivesoftware.smack.ConnectionCreationListener;
import org.jivesoftware.smack.XMPPConnection;

class ConnectionCreatedListener implements ConnectionCreationListener {
  final XmppConnectionManager manager;

  ConnectionCreatedListener(XmppConnectionManager manager) {
    this.manager = manager;
  }

  @Override
  public void connectionCreated(XMPPConnection connection) {
    if (connection == manager.connection) {
      connection.addConnectionListener(new ConnectionLifecycleListener(this));
    }
  }
}
