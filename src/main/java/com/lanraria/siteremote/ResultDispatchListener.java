/*
 * Delivers an IQ response to the listener waiting on its stanza id. Both the reply path and the
 * timeout remove the entry, so whichever comes first wins and the listener hears only one of them.
 */
package com.lanraria.siteremote;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

class ResultDispatchListener implements StanzaListener {
  final XmppClient client;

  ResultDispatchListener(XmppClient client) {
    this.client = client;
  }

  @Override
  public void processPacket(Stanza packet) {
    String pid = packet.getStanzaId();
    XmppClient.IqResultListener listener = client.resultListeners.remove(pid);
    if (listener != null) {
      listener.onResult((IQ) packet);
    }
  }
}
