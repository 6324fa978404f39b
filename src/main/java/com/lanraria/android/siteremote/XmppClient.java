package com.lanraria.android.siteremote;

import java.util.Collection;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;

import org.jivesoftware.smack.ConnectionConfiguration;
import org.jivesoftware.smack.ConnectionListener;
import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Presence;
import org.jivesoftware.smack.provider.ProviderManager;

/**
 * XMPP connection that pairs IQ requests with their replies by packet ID and talks to the
 * siteremote service component.
 */
public class XmppClient extends XMPPConnection {
  ConcurrentHashMap<String, IqResultListener> resultListeners = new ConcurrentHashMap<String, IqResultListener>();
  private Timer timeoutTimers = new Timer();

  public XmppClient(ConnectionConfiguration config) {
    super(config);
    ProviderManager pm = ProviderManager.a();
    pm.a("query", "urn:xmpp:siteremote:machine:0", new IqProvider());
    pm.a("ping", "urn:xmpp:ping", new IqProvider());

    addPacketListener(new ResultDispatchListener(this), new IqResponseFilter(this));
    addPacketListener(new ServicePresenceListener(this), new PresenceFilter(this));
  }

  /**
   * The listener is stored before sending, so even a fast reply finds it. Whoever removes the ID
   * first (reply, timeout or send failure) gets it, so the listener hears once. A timeout of zero
   * or less means no timeout. A reused packet ID replaces the earlier listener.
   */
  public void sendIq(IQ iq, long timeout, IqResultListener listener) {
    String pid = iq.getPacketID();
    try {
      resultListeners.put(pid, listener);
      if (timeout > 0) timeoutTimers.schedule(new ReplyTimeoutTask(this, pid), timeout);
      sendPacket(iq);
    } catch (Exception ex) {
      resultListeners.remove(pid);
      listener.onError(ex);
    }
  }

  public void sendResponse(IQ response) {
    sendPacket(response);
  }

  /**
   * For example, service name "host" gives "siteremote.host".
   */
  public String getSiteRemoteServiceJid() {
    return String.format("siteremote.%s", this.getServiceName());
  }

  public void loginService() {
    Presence p = new Presence(Presence.Type.available);
    p.setPacketID(null);
    p.setTo(getSiteRemoteServiceJid());
    sendPacket(p);
  }

  public void logoutService() {
    Presence p = new Presence(Presence.Type.unavailable);
    p.setPacketID(null);
    p.setTo(getSiteRemoteServiceJid());
    sendPacket(p);
  }

  /**
   * Exposes the inherited listener collection so XmppConnectionManager can notify it.
   */
  @Override
  protected Collection<ConnectionListener> getConnectionListeners() {
    return connectionListeners;
  }

  public interface IqResultListener {
    void onResult(IQ result);

    void onError(Exception ex);
  }
}
