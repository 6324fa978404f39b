/*
 * Base for events delivered to a WebView as JavaScript. Subclasses supply a name and a parameter
 * list, and getEventUrl turns them into a javascript: URL that calls baseUrl.on<Name>(params) only
 * when that function exists. Each parameter is written as JSON by toJson.
 */
package com.lanraria.android.events;

import java.util.EventObject;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class JavaScriptEventObject extends EventObject {

	private static final long serialVersionUID = 4046256956135957067L;
	
	public JavaScriptEventObject(Object source) {
		super(source);
	}
	
	public abstract List<Object> getParams();
	public abstract String getName();
	
	public String getEventUrl(String baseUrl) throws JSONException {
		List<Object> params = getParams();

		StringBuilder url = new StringBuilder();
		// pattern:  baseUrl.on<EventName>(params)
		url.append(baseUrl);
		// A dot is added only for a non-empty base that does not already end in one: "app" gives
		// app.onMessage, "app." gives the same, and "" gives onMessage.
		if (!baseUrl.isEmpty() && !baseUrl.endsWith(".")) {
			url.append(".");
		}		
		url.append("on");
		url.append(getName());
		
		StringBuilder callUrl = new StringBuilder();
		// check if target function is set at all
		callUrl.append("javascript: var _sk = false; try { _sk = typeof ");
		callUrl.append(url);
		callUrl.append(" === '");
		callUrl.append("function");
		callUrl.append("'; } catch (e) { } ");
		callUrl.append("if (_sk) { ");
		callUrl.append("delete _sk;");
		callUrl.append(url);
		callUrl.append("(");
		
		for(int i=0; i<params.size(); i++) {
			callUrl.append(toJson(params.get(i)));
			if (i+1<params.size()) 
				callUrl.append(", ");
		}
		
		callUrl.append("); }");		
		return callUrl.toString();
	}


	/**
	 * Strings are quoted and escaped, numbers are formatted by JSONObject, and null becomes null;
	 * booleans and any other type throw JSONException, which aborts the whole URL.
	 */
	private String toJson(Object o) throws JSONException {
		if (o instanceof JSONObject) {
			return ((JSONObject)o).toString();
		} else if (o instanceof JSONArray) {
			return ((JSONArray)o).toString();
		} else if (o instanceof String) {
			return (JSONObject.quote((String)o));
		} 
		else if (o instanceof Number) {
			return (JSONObject.numberToString((Number)o));			
		} else if (o==null || o==JSONObject.NULL) {
			return (JSONObject.NULL.toString());
		} else {
			throw new JSONException("JSON param type not supported");
		}
	}

}
