/*
 * Keeps one XmppClient logged in, starting a ReconnectThread only when no thread is recorded.
 * Reconnection is allowed while not stopped and while the connection is either down or
 * unauthenticated. connect() clears the stop flag and starts the thread if needed; disconnect()
 * only sets the flag, and the thread notices it within about a second. Progress and failures go to
 * the connection's own listeners, but only while reconnection is still allowed. The constructor
 * registers a creation listener so this connection's lifecycle events get hooked up.
 */
package com.lanraria.siteremote;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnectionRegistry;

public class XmppConnectionManager {
  XmppClient connection;
  String username;
  String password;
  String resource;
  Thread reconnectionThread = null;
  Runnable onConnected;
  boolean done = false;

  public XmppConnectionManager(XmppClient connection, String username, String password,
                               String resource) {
    this.connection = connection;
    this.username = username;
    this.password = password;
    this.resource = resource;
    XMPPConnectionRegistry.addConnectionCreationListener(new ConnectionCreatedListener(this));
  }

  public void setOnConnected(Runnable action) {
    this.onConnected = action;
  }

  final boolean isReconnectionAllowed() {
    return !done &&
           (connection.isConnected()==false || connection.isAuthenticated() == false);
  }

  protected void reconnect() {
    if (this.reconnectionThread == null && isReconnectionAllowed()) {
      this.reconnectionThread = new ReconnectThread(this);
      reconnectionThread.setName("XMPP Reconnection Manager");
      reconnectionThread.setDaemon(true);
      reconnectionThread.start();
    }
  }

  protected void notifyReconnectionFailed(Exception ex) {
    if (isReconnectionAllowed()) {
      for (ConnectionListener listener : connection.getConnectionListeners()) {
        listener.reconnectionFailed(ex);
      }
    }
  }

  protected void notifyAttemptToReconnectIn(int seconds) {
    if (isReconnectionAllowed()) {
      for (ConnectionListener listener : connection.getConnectionListeners()) {
        listener.reconnectingIn(seconds);
      }
    }
  }

  public void connect() {
    done = false;
    reconnect();
  }

  public void disconnect() {
    done = true;
  }
}
