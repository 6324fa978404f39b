/*
 * Stanza filter that passes only presence stanzas, so the service presence listener sees nothing
 * else.
 */
package com.lanraria.siteremote;

import org.jivesoftware.smack.filter.StanzaFilter;
import org.jivesoftware.smack.packet.Stanza;
import org.jivesoftware.smack.packet.Presence;

class PresenceFilter implements StanzaFilter {
  final XmppClient client;

  PresenceFilter(XmppClient client) {
    this.client = client;
  }

  @Override
  public boolean accept(Stanza packet) {
    return packet instanceof Presence;
  }
}
