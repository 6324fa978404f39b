package com.lanraria.android.siteremote;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Passes only IQ packets whose type is c or d to ResultDispatchListener.
 */
class IqResponseFilter implements PacketFilter {
  final XmppClient client;

  IqResponseFilter(XmppClient client) {
    this.client = client;
  }

  @Override
  public boolean accept(Packet packet) {
    if (packet instanceof IQ) {
      IQ iq = (IQ) packet;
      IQ.Type type = iq.getType();
      if (type == IQ.Type.c || type == IQ.Type.d) {
        return true;
      }
    }
    return false;
  }
}
