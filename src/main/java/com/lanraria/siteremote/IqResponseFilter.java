/*
 * Picks out the replies that ResultDispatchListener matches to pending sendIq calls by packet ID;
 * a get or set request returns false.
 */
package com.lanraria.siteremote;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Stanza;

/**
 * Passes only IQ packets whose type is result or error to ResultDispatchListener.
 */
class IqResponseFilter implements StanzaFilter {
  final XmppClient client;

  IqResponseFilter(XmppClient client) {
    this.client = client;
  }

  @Override
  public boolean accept(Stanza packet) {
    if (packet instanceof IQ) {
      IQ iq = (IQ) packet;
      IQ.Type type = iq.getType();
      if (type == IQ.Type.result || type == IQ.Type.error) {
        return true;
      }
    }
    // Non-IQ stanzas, such as presence, also end here.
    return false;
  }
}
