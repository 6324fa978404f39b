/*
 * Fires when a reply is overdue. It takes the pending listener for this id and fails it with a
 * TimeoutException; if a reply already removed the listener, nothing happens.
 */
package com.lanraria.siteremote;

import java.util.TimerTask;
import java.util.concurrent.TimeoutException;

class ReplyTimeoutTask extends TimerTask {
  final XmppClient client;
  final String id;

  ReplyTimeoutTask(XmppClient client, String id) {
    this.client = client;
    this.id = id;
  }

  @Override
  public void run() {
    XmppClient.IqResultListener listener = client.resultListeners.remove(id);
    if (listener != null) {
      listener.onError(new TimeoutException());
    }
  }
}
