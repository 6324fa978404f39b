package com.lanraria.android.siteremote;

import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.packet.Presence;

/**
 * Accepts every presence packet, whatever its sender. The sender is checked by
 * ServicePresenceListener.
 */
class PresenceFilter implements PacketFilter {
  final XmppClient client;

  PresenceFilter(XmppClient client) {
    this.client = client;
  }

  @Override
  public boolean accept(Packet packet) {
    return packet instanceof Presence;
  }
}
