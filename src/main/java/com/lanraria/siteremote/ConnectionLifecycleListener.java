/*
 * Reacts to events on the connection that XmppConnectionManager watches, and reaches that manager
 * through the creator's manager field. After an error close, it clears the manager's stop flag
 * and, unless the stream error is a conflict, asks the manager to reconnect. ReconnectThread's
 * countdown and failures come back here as log lines through the manager's notify methods, which
 * loop over the connection's listeners.
 */
package com.lanraria.siteremote;

import android.util.Log;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.StreamError;

/**
 * Logs connection events and starts reconnection after an error close.
 */
class ConnectionLifecycleListener implements ConnectionListener {
  final ConnectionCreatedListener creator;

  ConnectionLifecycleListener(ConnectionCreatedListener creator) {
    this.creator = creator;
  }
  
	@Override
	public void connected(XMPPConnection connection) {
	}

	@Override
	public void authenticated(XMPPConnection connection, boolean resumed) {
	}

	@Override
	public void connectionClosed() {
    Log.i("LanraRia Android", "Connection closed");
	}

	@Override
	public void connectionClosedOnError(Exception ex) {
    Log.e("LanraRia Android", "Connection closed with error: " + ex.getMessage());
    // Clears the stop flag, so a close on error can restart reconnection even after disconnect().
    creator.manager.done = false;
    if (ex instanceof XMPPException.StreamErrorException) {
      StreamError err = ((XMPPException.StreamErrorException) ex).getStreamError();
      // A "conflict" stream error ends here without any reconnection.
      if (err != null && err.getCondition() == StreamError.Condition.conflict) {
         return;
      }
    }
    // reconnect() also starts no thread while one is already running, so repeated error closes
    // share a single ReconnectThread.
    if (creator.manager.isReconnectionAllowed()) {
      creator.manager.reconnect();
    }
  }

	@Override
	public void reconnectingIn(int seconds) {
      // Called once per second of the countdown, with the seconds still left.
      Log.d("SiteRemote Client",
                String.format("XmppConnectionManager: Reconnecting in %s seconds.", seconds));
  }

	@Override
	public void reconnectionFailed(Exception ex) {
      Log.e("SiteRemote Client","XmppConnectionManager: Reconnect failed.",ex);
  }

	@Override
	public void reconnectionSuccessful() {
      Log.d("SiteRemote Client", String.format("XmppConnectionManager: Reconnected."));
  }	
}
