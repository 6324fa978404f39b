/*
 * Carries JSON-RPC style calls over XMPP IQ stanzas whose "query" child element in the JSON
 * namespace holds the JSON text. For outgoing calls, SendRpcRequest puts a Request's JSON into a
 * new stanza and sends it through XmppClient.sendIq with a timeout, then turns the reply into a
 * Response or an error on the ResponseListener. For incoming calls, the constructor registers an
 * IQ provider and two asynchronous handlers, one for set and one for get, and both pass to
 * handleIQRequest. That method parses the JSON, looks up a RequestListener by method name and
 * returns the listener's Response in a result stanza or returns an error stanza. Request and
 * Response wrap a JSONObject and turn JSON failures into null values or empty objects instead of
 * throwing.
 */
package com.lanraria.siteremote;

import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Logger;
import org.jivesoftware.smack.iqrequest.IQRequestHandler;
import org.jivesoftware.smack.packet.IQ;
import org.jivesoftware.smack.packet.XMPPError;
import org.jivesoftware.smack.provider.ProviderManager;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.w3c.dom.Element;

public class XmppRpc {
	private static Logger LOG = Logger.getLogger("SiteRemote Client:RPC");

	private static final String JSON_NS = "urn:xmpp:siteremote:json";

	public interface RequestListener {
		Response onRequest(Request request);
	}

	public interface ResponseListener {
		void onError(Exception ex);

		void onResponse(Response response);
	}

	/**
	 * Starts at a random int, and getId returns the current value before adding one, so it passes
	 * Integer.MAX_VALUE and continues at Integer.MIN_VALUE.
	 */
	private int id = new Random().nextInt();
	/**
	 * Keyed by method name, with one listener per method; the handlers run in async mode, so
	 * lookups can happen on threads other than the one that registers listeners.
	 */
	private ConcurrentHashMap<String, RequestListener> requestListeners = new ConcurrentHashMap<>();
	private XmppClient xmpp;

	public XmppRpc(XmppClient client) {
		xmpp = client;
		registerXmppPacketListener();
	}

	/**
	 * Registering a method that is already present replaces its earlier listener.
	 */
	public void AddRequestListener(String method, RequestListener listener) {
		requestListeners.put(method, listener);
	}

	/**
	 * Replaces the text of the reply's child element with the pretty-printed JSON of the response.
	 */
	public Iq CreateIqResponse(Iq requestIq, Response response, IQ.Type type) {
		Iq iq = requestIq.CreateResponse(type);
		iq.getChildElement().setTextContent(response.toString());
		return iq;
	}

	public void RemoveRequestListener(String method) {
		requestListeners.remove(method);
	}

	/**
	 * Exceptions thrown while building or sending the stanza are passed to callback.onError
	 * instead of propagating to the caller.
	 */
	public void SendRpcRequest(Request request, final long timeout, final ResponseListener callback) {
		String s = request.toString();

		try {
			Iq iq = new Iq("query", JSON_NS);

			iq.setTo(xmpp.getSiteRemoteServiceJid());
			iq.setFrom(xmpp.getUser());
			// A fresh UUID identifies the stanza, separate from any "id" inside the JSON body.
			iq.setStanzaId(UUID.randomUUID().toString());

			Element childElement = (Element) iq.getChildElement();

			childElement.setTextContent(s);

			xmpp.sendIq(iq, timeout, new XmppClient.IqResultListener() {
				@Override
				public void onError(Exception ex) {
					callback.onError(ex);
				}

				@Override
				public void onResult(IQ result) {
					// Only a result-type reply that was parsed as Iq produces a Response; an
					// error-type reply reports "Server error", and anything else, including a
					// result-type reply of another class, reports "Unexpected result type".
					if (result.getType() == IQ.Type.result && (result instanceof Iq)) {
						callback.onResponse(new Response(((Iq) result).getChildElement().getTextContent()));
					} else if (result.getType() == IQ.Type.error) {
						callback.onError(new Exception("Server error"));
					} else {
						callback.onError(new Exception("Unexpected result type"));
					}
				}
			});
		} catch( Exception e ) {
			callback.onError(e);
		}
	}

	/**
	 * The id is copied from the request, and result and error are added only when they are
	 * non-null, so createResponse(req, null, err) produces JSON with no "result" key.
	 */
	public Response createResponse(Request request, Object result, Object error) {
		Response response = new Response();

		response.setId(request.getId());

		if( result != null )
			response.setResult(result);

		if( error != null )
			response.setError(error);

		return response;
	}

	/**
	 * Example: if id is 41, this returns 41 and the next call returns 42.
	 */
	public Integer getId() {
		return id++;
	}

	/**
	 * Malformed JSON produces an empty Request, so getMethod returns null and the caller gets
	 * bad_request. If a listener throws, the exception is logged and the code falls through to
	 * item_not_found, so a failing listener looks the same as an unknown method.
	 */
	public IQ handleIQRequest(IQ iqRequest) {
		Iq iq = (Iq) iqRequest;
		XmppRpc.Request request = new XmppRpc.Request(iq.getChildElement().getTextContent());
		String method = request.getMethod();
		if (method == null) {
			return IQ.createErrorResponse(iqRequest, XMPPError.from(XMPPError.Condition.bad_request, "Method not present"));
		}

		LOG.debug(String.format("XmppRpc packet %1$s, Method=%2$s.", iq.getStanzaId(), method));

		RequestListener listener = requestListeners.get(method);
		if (listener != null) {
			try {
				return CreateIqResponse(iq, listener.onRequest(request), IQ.Type.result);
			} catch (Exception e) {
				LOG.info("Failed to send response: " + e.getMessage(), e);
			}
		}

		return IQ.createErrorResponse(iqRequest, XMPPError.from(XMPPError.Condition.item_not_found, "Method not found"));
	}

	public boolean isOpen() {
		return xmpp.isConnected();
	}

	/**
	 * The provider is registered through ProviderManager's static registry. Each handler matches a
	 * single IQ type, so two handlers that differ only in getType are needed to cover both set and
	 * get.
	 */
	private void registerXmppPacketListener() {
		ProviderManager.addIQProvider("query", JSON_NS, new IqProvider());

		xmpp.registerIQRequestHandler(new IQRequestHandler() {
			@Override
			public Mode getMode() {
				return Mode.async;
			}

			@Override
			public IQ.Type getType() {
				return IQ.Type.set;
			}

			@Override
			public IQ handleIQRequest(IQ iqRequest) {
				return XmppRpc.this.handleIQRequest(iqRequest);
			}

			@Override
			public String getElement() {
				return "query";
			}

			@Override
			public String getNamespace() {
				return JSON_NS;
			}
		});

		xmpp.registerIQRequestHandler(new IQRequestHandler() {
			@Override
			public Mode getMode() {
				return Mode.async;
			}

			@Override
			public IQ.Type getType() {
				return IQ.Type.get;
			}

			@Override
			public IQ handleIQRequest(IQ iqRequest) {
				return XmppRpc.this.handleIQRequest(iqRequest);
			}

			@Override
			public String getElement() {
				return "query";
			}

			@Override
			public String getNamespace() {
				return JSON_NS;
			}
		});
	}

	public static class Request {
		JSONObject request;

		public Request() {
			request = new JSONObject();
		}

		public Object getId() {
			try {
				return request.get("id");
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * Returns null when the "method" key is absent, and handleIQRequest relies on this to
		 * detect requests that have no method.
		 */
		public String getMethod() {
			try {
				return (String) request.get("method");
			} catch (JSONException e) {
				return null;
			}
		}

		public JSONArray getParams() {
			try {
				return (JSONArray) request.get("params");
			} catch (JSONException e) {
				return null;
			}
		}

		/**
		 * Under org.json, putting a null value removes the key, so setId(null) leaves the request
		 * without an "id".
		 */
		public void setId(Object id) {
			try {
				request.put("id", id);
			} catch (JSONException e) {
				LOG.trace("setId failed: Exception - " + e.getMessage(), e);
			}
		}

		public void setMethod(String method) {
			try {
				request.put("method", method);
			} catch (JSONException e) {
				LOG.trace("setMethod failed: Exception - " + e.getMessage(), e);
			}
		}

		public void setParams(JSONArray params) {
			try {
				request.put("params", params);
			} catch (JSONException e) {
				LOG.trace("setParams failed: Exception - " + e.getMessage(), e);
			}
		}

		@Override
		public String toString() {
			try {
				// Indents by two spaces and falls back to compact output if formatting fails.
				return request.toString(2);
			} catch (JSONException e) {
				return request.toString();
			}
		}

		/**
		 * Input that is not a JSON object produces an empty object rather than an exception, so
		 * every getter then returns null.
		 */
		public Request(String json) {
			JSONTokener tokener = new JSONTokener(json);
			try {
				request = new JSONObject(tokener);
			} catch (JSONException e) {
				request = new JSONObject();
			}
		}
	}

	public static class Response {
		JSONObject response;

		public Response() {
			response = new JSONObject();
		}

		public Object getError() {
			try {
				return response.get("error");
			} catch (JSONException e) {
				return null;
			}
		}

		public Object getId() {
			try {
				return response.get("id");
			} catch (JSONException e) {
				return null;
			}
		}

		public Object getResult() {
			try {
				return response.get("result");
			} catch (JSONException e) {
				return null;
			}
		}

		public void setError(Object error) {
			try {
				response.put("error", error);
			} catch (JSONException e) {
				LOG.trace("setError failed: Exception - " + e.getMessage(), e);
			}
		}

		public void setId(Object id) {
			try {
				response.put("id", id);
			} catch (JSONException e) {
				LOG.trace("setId failed: Exception - " + e.getMessage(), e);
			}
		}

		public void setResult(Object result) {
			try {
				response.put("result", result);
			} catch (JSONException e) {
				LOG.trace("setResult failed: Exception - " + e.getMessage(), e);
			}
		}

		@Override
		public String toString() {
			try {
				return response.toString(2);
			} catch (JSONException e) {
				return response.toString();
			}
		}

		/**
		 * A reply body that is not JSON produces an empty Response, and SendRpcRequest passes it
		 * to onResponse as a normal response with every getter returning null.
		 */
		public Response(String json) {
			JSONTokener tokener = new JSONTokener(json);
			try {
				response = new JSONObject(tokener);
			} catch (JSONException e) {
				response = new JSONObject();
			}
		}
	}
}
