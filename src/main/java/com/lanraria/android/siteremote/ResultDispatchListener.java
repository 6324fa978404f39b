package com.lanraria.android.siteremote;

import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;

/**
 * Delivers each reply to the listener registered under its packet ID. Replies with unknown or
 * already timed-out IDs are dropped.
 */
class ResultDispatchListener implements PacketListener {
  final XmppClient client;

  ResultDispatchListener(XmppClient client) {
    this.client = client;
  }

  @Override
  public void processPacket(Packet packet) {
    String pid = packet.getPacketID();
    XmppClient.IqResultListener listener = client.resultListeners.remove(pid);
    if (listener != null) {
      // The cast holds because IqResponseFilter only passes IQ packets.
      listener.onResult((IQ) packet);
    }
  }
}
