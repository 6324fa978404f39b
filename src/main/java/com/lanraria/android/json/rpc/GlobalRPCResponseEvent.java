/*
 * Carries the message id and JSON response of a global RPC as a JavaScript event, with a fixed
 * event name and a parameter list built from those two values.
 */
package com.lanraria.android.json.rpc;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class GlobalRPCResponseEvent extends JavaScriptEventObject
{
	private static final long serialVersionUID = -2165249588508842773L;
	
	int messageId;
	String jsonResponse;

	public GlobalRPCResponseEvent(Object source, int messageId, String jsonResponse) {
		super(source);
		this.messageId = messageId;
		this.jsonResponse = jsonResponse;
	}
	
	public String getJsonResponse() {
		return jsonResponse;
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	@Override
	public String getName() {
		return "GlobalRPCResponseEvent";
	}

	@Override
	public List<Object> getParams() {
		// Parameter order is fixed as message id then response, so id 7 with "{}" gives [7, "{}"].
		List<Object> l = new ArrayList<Object>(2);
		l.add(messageId);
		l.add(jsonResponse);
		return l;
	}
}
