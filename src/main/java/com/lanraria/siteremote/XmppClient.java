/*
 * XMPP TCP connection that adds reply tracking for IQ requests and presence signalling to the
 * service component. The constructor registers IQ providers and two async listeners: one hands IQ
 * responses to waiting callers, the other handles presence. sendIq stores the listener under the
 * stanza id before sending, so a reply or the timeout task can find it by that id. Each path
 * removes the entry first, so at most one of result, timeout or send error reaches the listener.
 */
package com.lanraria.siteremote;

import java.util.Collection;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.SmackException;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.tcp.XMPPTCPConnectionConfiguration;

public class XmppClient extends XMPPTCPConnection {
  ConcurrentHashMap<String, IqResultListener> resultListeners = new ConcurrentHashMap<String, IqResultListener>();
  private Timer timeoutTimers = new Timer();

  public XmppClient(XMPPTCPConnectionConfiguration config) {
    super(config);
    ProviderManager.addIQProvider("query", "urn:xmpp:siteremote:machine:0", new IqProvider());
    ProviderManager.addIQProvider("ping", "urn:xmpp:ping", new IqProvider());

    addAsyncStanzaListener(new ResultDispatchListener(this), new IqResponseFilter(this));
    addAsyncStanzaListener(new ServicePresenceListener(this), new PresenceFilter(this));
  }

  public void sendIq(IQ iq, long timeout, IqResultListener listener) {
    String pid = iq.getStanzaId();
    try {
      // Registering before sendStanza means a fast reply cannot arrive before its listener exists.
      resultListeners.put(pid, listener);
      // A timeout of zero or less schedules no task, so the listener waits for a reply
      // indefinitely.
      if (timeout > 0) timeoutTimers.schedule(new ReplyTimeoutTask(this, pid), timeout);
      sendStanza(iq);
    } catch (Exception ex) {
      resultListeners.remove(pid);
      listener.onError(ex);
    }
  }

  public void sendResponse(IQ response) throws SmackException.NotConnectedException {
    sendStanza(response);
  }

  public String getSiteRemoteServiceJid() {
    // For service name "example.org" this gives "siteremote.example.org".
    return String.format("siteremote.%s", this.getServiceName());
  }

  public void loginService() throws SmackException.NotConnectedException {
    Presence p = new Presence(Presence.Type.available);
    p.setStanzaId(null);
    p.setTo(getSiteRemoteServiceJid());
    sendStanza(p);
  }

  public void logoutService() throws SmackException.NotConnectedException {
    Presence p = new Presence(Presence.Type.unavailable);
    p.setStanzaId(null);
    p.setTo(getSiteRemoteServiceJid());
    sendStanza(p);
  }

  /**
   * Exposes the inherited listener collection so the connection manager can report reconnect
   * progress to it.
   */
  protected Collection<ConnectionListener> getConnectionListeners() {
    return connectionListeners;
  }

  public interface IqResultListener {
    void onResult(IQ result);

    void onError(Exception ex);
  }
}
