/*
 * Handles presence stanzas, returning early unless the sender matches the service address from
 * getSiteRemoteServiceJid. The cast holds because the client registers this listener behind a
 * filter that passes only Presence stanzas.
 */
package com.lanraria.siteremote;

import org.jivesoftware.smack.StanzaListener;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.Presence;

class ServicePresenceListener implements StanzaListener {
  final XmppClient client;

  ServicePresenceListener(XmppClient client) {
    this.client = client;
  }

  @Override
  public void processPacket(Stanza packet) {
    Presence presence = (Presence) packet;
    if (presence.getFrom() != client.getSiteRemoteServiceJid()) return;

    if (presence.getType() == Presence.Type.unavailable) {

    }

    if (presence.getFrom() != client.getSiteRemoteServiceJid()) return;

    if (presence.getType() == Presence.Type.available) {

    }
  }
}
