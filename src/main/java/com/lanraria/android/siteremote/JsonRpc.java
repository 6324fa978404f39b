/*
 * Carries JSON-RPC messages as text inside XMPP IQ "query" elements in one namespace. The
 * constructor registers IqProvider and a packet listener at once. Each incoming Iq has its text
 * parsed into a Request, which is dispatched by method name to a RequestListener from the shared
 * map, and the Response it returns goes back as a RESULT IQ through SendResponse. Outgoing calls
 * go through SendRequest, which addresses the service JID and reports the reply or any failure to
 * a ResponseListener. Request and Response wrap a JSONObject, swallow JSON errors and read missing
 * keys as null.
 */
package com.lanraria.android.siteremote;

import android.util.Log;

import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.jivesoftware.smack.PacketListener;
import org.jivesoftware.smack.filter.PacketFilter;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.Packet;
import org.jivesoftware.smack.provider.ProviderManager;

public class JsonRpc {

    /**
     * Counter for request ids, seeded randomly for each instance; getId returns the current value
     * and then increments it, wrapping from Integer.MAX_VALUE to Integer.MIN_VALUE.
     */
    int id;
    XmppClient xmpp;
    String ns;
    /**
     * Read by the packet listener whenever a packet arrives, while callers add or remove entries.
     * Each method name has one listener, and a later AddRequestListener replaces the earlier one.
     */
    ConcurrentHashMap<String, RequestListener> requestListeners = new ConcurrentHashMap<String, RequestListener>();

    public JsonRpc(XmppClient xmpp, String namespace) {
        id = new Random().nextInt();
        this.xmpp = xmpp;
        this.ns = namespace;

        // Registration happens here, so packets can arrive before any listener is added; a method
        // without a listener gets no reply.
        registerXmppPacketListener();
    }

    public Integer getId() {
        return id++;
    }

    public JsonRpc(XmppClient xmpp) {
        this(xmpp, "urn:xmpp:siteremote:json");
    }

    public void AddRequestListener(String method, RequestListener listener) {
        requestListeners.put(method, listener);
    }

    public void RemoveRequestListener(String method) {
        requestListeners.remove(method);
    }

    private void registerXmppPacketListener() {
        ProviderManager.getInstance().a("query", ns, new IqProvider());
        xmpp.addPacketListener(new PacketListener() {
            @Override
            public void processPacket(Packet packet) {
                // The filter below passes only Iq instances, so the cast holds.
                Iq iq = (Iq) packet;
                Request request = new Request(iq.getChildElement().getTextContent());
                String method = request.getMethod();
                // A body that isn't valid JSON parses to an empty object, so getMethod returns
                // null and the packet is ignored.
                if (method != null) {
                    Log.d("LanraRia", String.format("JsonRpc packet %1$s, Method=%2$s.", iq.getPacketID(), method));
                    RequestListener listener = requestListeners.get(method);
                    if (listener != null) {
                        Response response;
                        try {
                            // Any exception from the listener or from sending is swallowed, and
                            // the caller then receives no reply for that request.
                            response = listener.onRequest(request);
                            SendResponse(iq, response, IQ.Type.RESULT);
                        } catch (Exception ex) {
                        }
                    }
                }
            }
        }, new PacketFilter() {
            @Override
            public boolean accept(Packet packet) {
                // Only Iq packets whose type is one of the two values tested here reach
                // processPacket.
                if (packet instanceof Iq) {
                    IQ.Type type = ((Iq) packet).getType();
                    if (type == IQ.Type.a) return true;
                    return type == IQ.Type.b;
                }
                return false;
            }
        });
    }

    // Each request must have a request id. The response shall contain this id.
    public Response createResponse(Request request, Object result, Object error) {
        // Copying the request id lets the caller match the reply; a null result or error leaves
        // that key out.
        Response response = new Response();
        response.setId(request.getId());
        if (result != null)
            response.setResult(result);
        if (error != null)
            response.setError(error);
        return response;
    }

    public boolean isOpen() {
        return xmpp.isConnected();
    }

    public void SendRequest(Request request, long timeout, final ResponseListener listener) {
        try {
            // Each call builds a fresh IQ with a new packet id from IQ.nextID(), carrying the
            // request's indented JSON as text.
            Iq requestIq = new Iq("query", ns);
            requestIq.setTo(xmpp.getSiteRemoteServiceJid());
            requestIq.setFrom(xmpp.getUser());
            requestIq.setPacketID(IQ.nextID());
            requestIq.getChildElement().setTextContent(request.toString());
            xmpp.sendIq(requestIq, timeout, new XmppClient.IqResultListener() {
                @Override
                public void onResult(IQ iq) {
                    Iq resultIq = (Iq) iq;
                    // Only a RESULT reply is parsed into a Response; ERROR and any other type
                    // become exceptions, and failures reported by sendIq reach onError unchanged.
                    if (resultIq.getType() == IQ.Type.RESULT) {
                        listener.onResponse(new Response(resultIq.getChildElement().getTextContent()));
                    } else if (resultIq.getType() == IQ.Type.ERROR) {
                        listener.onError(new Exception("Server error"));
                    } else {
                        listener.onError(new Exception("Unexpected result type"));
                    }
                }

                @Override
                public void onError(Exception ex) {
                    listener.onError(ex);
                }
            });
        } catch (Exception ex) {
            // Failures while building or sending also go to listener.onError instead of
            // propagating, so callers learn of errors only through the listener.
            listener.onError(ex);
        }
    }

    public void SendResponse(Iq request, Response response, IQ.Type reulstType) {
        // The reply is built from the request Iq by CreateResponse with the given type and carries
        // the response JSON as text.
        Iq responseIq = request.CreateResponse(reulstType);
        responseIq.getChildElement().setTextContent(response.toString());
        xmpp.sendResponse(responseIq);
    }

    public static class Request {

        JSONObject request;

        public Request() {
            request = new JSONObject();
        }

        /**
         * Unparsable text yields an empty object rather than an exception, so each getter then
         * returns null.
         */
        public Request(String message) {
            JSONTokener tokener = new JSONTokener(message);
            try {
                request = new JSONObject(tokener);
            } catch (JSONException e) {
                request = new JSONObject();
            }
        }

        /**
         * put errors are swallowed, so a value that org.json rejects, such as a non-finite number,
         * leaves the key unset.
         */
        public void setMethod(String method) {
            try {
                request.put("method", method);
            } catch (JSONException e) {
            }
        }

        public void setId(Object id) {
            try {
                request.put("id", id);
            } catch (JSONException e) {
            }
        }

        public void setParams(JSONArray params) {
            try {
                request.put("params", params);
            } catch (JSONException e) {
            }
        }

        /**
         * get throws JSONException for a missing key; it is caught, so an absent field reads as
         * null.
         */
        public String getMethod() {
            String result = null;
            try {
                result = (String) request.get("method");
            } catch (JSONException e) {
            }
            return result;
        }

        public Object getId() {
            Object result = null;
            try {
                result = request.get("id");
            } catch (JSONException e) {
            }
            return result;
        }

        public JSONArray getParams() {
            JSONArray result = null;
            try {
                result = (JSONArray) request.get("params");
            } catch (JSONException e) {
            }
            return result;
        }

        @Override
        public String toString() {
            String result;
            try {
                // Indented by two spaces; if that fails, the compact form is returned.
                result = request.toString(2);
            } catch (JSONException ex) {
                result = request.toString();
            }
            return result;
        }
    }

    public static class Response {

        JSONObject response;

        public Response() {
            response = new JSONObject();
        }

        /**
         * As with Request, unparsable text gives an empty object whose getters return null.
         */
        public Response(String message) {
            JSONTokener tokener = new JSONTokener(message);
            try {
                response = new JSONObject(tokener);
            } catch (JSONException e) {
                response = new JSONObject();
            }
        }

        public void setResult(Object result) {
            try {
                response.put("result", result);
            } catch (JSONException e) {
            }
        }

        public void setId(Object id) {
            try {
                response.put("id", id);
            } catch (JSONException e) {
            }
        }

        public void setError(Object error) {
            try {
                response.put("error", error);
            } catch (JSONException e) {
            }
        }

        public Object getResult() {
            Object result = null;
            try {
                result = response.get("result");
            } catch (JSONException e) {
            }
            return result;
        }

        public Object getId() {
            Object result = null;
            try {
                result = response.get("id");
            } catch (JSONException e) {
            }
            return result;
        }

        public Object getError() {
            Object result = null;
            try {
                result = response.get("error");
            } catch (JSONException e) {
            }
            return result;
        }

        @Override
        public String toString() {
            String result;
            try {
                result = response.toString(2);
            } catch (JSONException ex) {
                result = response.toString();
            }
            return result;
        }
    }

    /**
     * Called for each incoming request whose "method" matches the registered name, and its
     * Response is sent back as the IQ result.
     */
    public interface RequestListener {
        public Response onRequest(Request request);
    }

    /**
     * SendRequest calls onResponse for a RESULT reply and onError for other reply types or
     * failures.
     */
    public interface ResponseListener {
        public void onResponse(Response response);

        public void onError(Exception ex);
    }
}
