package com.lanraria.stubs.siteremote;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.mina.core.session.IoSession;
import org.apache.vysper.mina.MinaBackedSessionContext;
import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.StorageProviderRegistry;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.delivery.failure.IgnoreFailureStrategy;
import org.apache.vysper.xmpp.modules.DefaultModule;
import org.apache.vysper.xmpp.protocol.ProtocolWorker;
import org.apache.vysper.xmpp.protocol.QueuedStanzaProcessor;
import org.apache.vysper.xmpp.protocol.SessionStateHolder;
import org.apache.vysper.xmpp.protocol.StreamErrorCondition;
import org.apache.vysper.xmpp.protocol.StanzaProcessor;
import org.apache.vysper.xmpp.server.DefaultServerRuntimeContext;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.server.components.Component;
import org.apache.vysper.xmpp.server.response.ServerErrorResponses;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * STAND-IN for the SiteRemote server (a server that commands other machines, not rebuilt here).
 * It runs a real XMPP server (Apache Vysper, embedded) for the domain given, with STARTTLS and SASL
 * PLAIN, and answers as the component "siteremote.&lt;domain&gt;" the JSON RPC that the client
 * sends in &lt;query xmlns="urn:xmpp:siteremote:json"&gt;: registerMachine creates the machine's
 * account, getNextJob hands out the jobs queued with {@link #addJob}, getFile the files of
 * {@link #addFile}, sendBlackboard answers with the values of {@link #setBlackboardValue}, and
 * every call (sendJobResult, sendStatus, sendLog, ...) is recorded; the others are answered with 0.
 */
public class SiteRemoteServer {
    public static final String JSON_NS = "urn:xmpp:siteremote:json";

    /** A call the client made. */
    public static class Call {
        public final String from;
        public final String method;
        public final JSONArray params;

        Call(String from, String method, JSONArray params) {
            this.from = from;
            this.method = method;
            this.params = params;
        }
    }

    private final String domain;
    private final XMPPServer server;
    private final AccountManagement accounts;
    private final Queue<JSONObject> jobs = new ConcurrentLinkedQueue<JSONObject>();
    private final List<Call> calls = Collections.synchronizedList(new ArrayList<Call>());
    private final List<String> presences = Collections.synchronizedList(new ArrayList<String>());
    private final AtomicInteger ids = new AtomicInteger();
    private final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();
    private final JSONArray serverBlackboard = new JSONArray();
    private long serverBlackboardVersion = -1;
    private ServerRuntimeContext context;
    /** The sessions by the full JID that their clients asked to be bound to. */
    private final Map<String, SessionContext> requestedResources = new ConcurrentHashMap<String, SessionContext>();

    public SiteRemoteServer(String domain, int port, InputStream keystore, String keystorePassword) {
        this.domain = domain;
        server = new XMPPServer(domain);
        StorageProviderRegistry storage = new MemoryStorageProviderRegistry();
        accounts = (AccountManagement) storage.retrieve(AccountManagement.class);
        server.setStorageProviderRegistry(storage);
        TCPEndpoint endpoint = new TCPEndpoint();
        endpoint.setPort(port);
        server.addEndpoint(endpoint);
        server.setTLSCertificateInfo(keystore, keystorePassword);
    }

    public void start() throws Exception {
        server.start();
        context = server.getServerRuntimeContext();
        Field stage = DefaultServerRuntimeContext.class.getDeclaredField("stanzaProcessor");
        stage.setAccessible(true);
        stage.set(context, new OrderedStanzaProcessor());
        server.addModule(new SiteRemoteComponent());
    }

    /**
     * The embedded server's stanza stage on one thread, TLS starts included. Its own stage hands a
     * session's stanzas to a pool of threads in no order and starts TLS on the connection's thread,
     * so a stream's restart races with the stanzas around it: a reply then goes out as the opening
     * of a new stream (the client reads "processing instructions must not start with xml"). It also
     * notes the resource that each client asks to be bound to.
     */
    private class OrderedStanzaProcessor extends QueuedStanzaProcessor {
        OrderedStanzaProcessor() {
            super(new ProtocolWorker());
            executor = Executors.newSingleThreadExecutor();
        }

        @Override
        public void processStanza(ServerRuntimeContext serverContext, SessionContext session, Stanza stanza, SessionStateHolder holder) {
            XMLElement bind = stanza.getFirstInnerElement();
            if (stanza.getName().equals("iq") && bind != null && bind.getName().equals("bind") && !bind.getInnerElementsNamed("resource").isEmpty()) {
                requestedResources.put(session.getInitiatingEntity().getBareJID().getFullQualifiedName() + "/"
                        + bind.getInnerElementsNamed("resource").get(0).getInnerText().getText(), session);
            }
            super.processStanza(serverContext, session, stanza, holder);
        }

        @Override
        public void processTLSEstablished(SessionContext session, SessionStateHolder holder) {
            executor.submit(() -> super.processTLSEstablished(session, holder));
        }
    }

    /** Forgets the calls, presences, queued jobs, files and blackboard values. */
    public synchronized void reset() {
        calls.clear();
        presences.clear();
        jobs.clear();
        files.clear();
        while (serverBlackboard.length() > 0) {
            serverBlackboard.remove(0);
        }
        serverBlackboardVersion = -1;
    }

    /** An account for the registration login (the user name and password of a registration). */
    public void addUser(String user, String password) throws Exception {
        accounts.addUser(EntityImpl.parse(user + "@" + domain), password);
    }

    /** Queues a job for getNextJob: {name, idx, arguments}. */
    public void addJob(String name, String idx, JSONObject arguments) throws Exception {
        jobs.add(new JSONObject().put("name", name).put("idx", idx).put("arguments", arguments));
    }

    /** The file that getFile hands out for a FileDownload job. */
    public void addFile(String jobIdx, byte[] content) {
        files.put(jobIdx, content);
    }

    /** The server goes away for this machine: its sessions end (stream error system-shutdown) and their connections close. */
    public void shutDownSessions(String guid) throws Exception {
        // The connection closes after the error, without the end of the stream.
        Field connection = MinaBackedSessionContext.class.getDeclaredField("minaSession");
        connection.setAccessible(true);
        for (SessionContext session : context.getResourceRegistry().getSessions(EntityImpl.parse(guid + "@" + domain))) {
            session.getResponseWriter().write(ServerErrorResponses.getStreamError(StreamErrorCondition.SYSTEM_SHUTDOWN, null, null, null));
            ((IoSession) connection.get(session)).close(false);
            // The server forgets the session (its resource is unbound).
            session.endSession(SessionContext.SessionTerminationCause.CONNECTION_ABORT);
        }
    }

    /** A server-to-client blackboard value (key relative to "StC."), sent with the next sendBlackboard. */
    public synchronized void setBlackboardValue(String key, String type, Object value) throws Exception {
        // Never expires, as the client writes it.
        serverBlackboard.put(new JSONObject().put("key", key).put("type", type).put("value", value)
                .put("expiration", "9999-01-01T00:00:00Z"));
        serverBlackboardVersion++;
    }

    /**
     * The full JID of a machine's service session, &lt;guid&gt;@&lt;domain&gt;/service: the embedded server
     * binds a resource of its own in place of the one that the client asks for, so this is the
     * session that asked for "service", under the resource that it was given (null if none asked).
     */
    public String getServiceSession(String guid) {
        SessionContext service = requestedResources.get(guid + "@" + domain + "/service");
        return service == null ? null : guid + "@" + domain + "/" + context.getResourceRegistry().getUniqueResourceForSession(service);
    }

    /** Tells a machine that it has a job ("haveJob" to its service session). */
    public void pushHaveJob(String guid) throws Exception {
        String session = getServiceSession(guid);
        JSONObject request = new JSONObject().put("id", ids.incrementAndGet()).put("method", "haveJob").put("params", new JSONArray());
        Stanza iq = StanzaBuilder.createIQStanza(EntityImpl.parse("siteremote." + domain),
                EntityImpl.parse(session), IQStanzaType.SET, "push" + ids.get())
                .startInnerElement("query", JSON_NS).addText(request.toString()).endInnerElement().build();
        context.getStanzaRelay().relay(iq.getTo(), iq, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
    }

    public List<Call> getCalls(String method) {
        return getCalls(method, "");
    }

    /** The calls of one machine (guid). */
    public List<Call> getCalls(String method, String guid) {
        List<Call> result = new ArrayList<Call>();
        synchronized (calls) {
            for (Call call : calls) {
                if (call.method.equals(method) && call.from != null && call.from.startsWith(guid)) {
                    result.add(call);
                }
            }
        }
        return result;
    }

    /** Senders of the presences that reached the component, e.g. "guid@domain/service available". */
    public List<String> getPresences() {
        synchronized (presences) {
            return new ArrayList<String>(presences);
        }
    }

    private Object answer(String from, String method, JSONArray params) throws Exception {
        calls.add(new Call(from, method, params));
        if (method.equals("registerMachine")) {
            String guid = UUID.randomUUID().toString();
            String token = UUID.randomUUID().toString();
            accounts.addUser(EntityImpl.parse(guid + "@" + domain), token);
            return new JSONObject().put("guid", guid).put("token", token);
        }
        if (method.equals("getFile")) {
            byte[] content = files.get(params.getString(0));
            if (content == null) {
                throw new IllegalArgumentException("No file for job " + params.getString(0));
            }
            return new JSONObject().put("bytes", Base64.getEncoder().encodeToString(content));
        }
        if (method.equals("sendBlackboard")) {
            synchronized (this) {
                return new JSONObject().put("s2c-version", serverBlackboardVersion).put("values", serverBlackboard);
            }
        }
        if (method.equals("getNextJob")) {
            JSONObject job = jobs.poll();
            return job != null ? job : JSONObject.NULL;
        }
        return 0;
    }

    private class SiteRemoteComponent extends DefaultModule implements Component, StanzaProcessor {
        @Override
        public String getName() {
            return "SiteRemote";
        }

        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        public String getSubdomain() {
            return "siteremote";
        }

        @Override
        public StanzaProcessor getStanzaProcessor() {
            return this;
        }

        @Override
        public void processStanza(ServerRuntimeContext serverContext, SessionContext session, Stanza stanza, SessionStateHolder holder) {
            try {
                String from = stanza.getFrom() != null ? stanza.getFrom().getFullQualifiedName() : null;
                if (stanza.getName().equals("presence")) {
                    String type = stanza.getAttributeValue("type");
                    presences.add(from + " " + (type == null ? "available" : type));
                    return;
                }
                String type = stanza.getAttributeValue("type");
                if (!stanza.getName().equals("iq") || !("set".equals(type) || "get".equals(type))) {
                    return;
                }
                XMLElement query = stanza.getSingleInnerElementsNamed("query", JSON_NS);
                JSONObject request = new JSONObject(query.getInnerText().getText());
                JSONObject response = new JSONObject().put("id", request.opt("id"));
                try {
                    response.put("result", answer(from, request.getString("method"), request.optJSONArray("params")));
                } catch (Exception e) {
                    response.put("error", new JSONObject().put("code", 1).put("data", 0).put("message", String.valueOf(e.getMessage())));
                }
                Entity to = stanza.getFrom();
                Stanza reply = StanzaBuilder.createIQStanza(stanza.getTo(), to, IQStanzaType.RESULT, stanza.getAttributeValue("id"))
                        .startInnerElement("query", JSON_NS).addText(response.toString()).endInnerElement().build();
                serverContext.getStanzaRelay().relay(to, reply, IgnoreFailureStrategy.IGNORE_FAILURE_STRATEGY);
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public void processTLSEstablished(SessionContext session, SessionStateHolder holder) {
        }
    }
}
