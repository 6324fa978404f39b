/*
 * Base for events that turn into a javascript: URL calling an onName handler with the subclass's
 * parameters, each serialized as JSON. getEventUrl builds the handler name from a prefix and
 * getName, then guards the call with a typeof check so that a missing handler does nothing. toJson
 * converts each entry of getParams.
 */
package com.lanraria.events;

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

    /**
     * Accepts JSONObject, JSONArray, String, Number, and null or JSONObject.NULL; anything else,
     * such as a Boolean, throws JSONException.
     */
    private String toJson(Object param) throws JSONException {
        if (param instanceof JSONObject)
            return ((JSONObject) param).toString();
        if (param instanceof JSONArray)
            return ((JSONArray) param).toString();
        if (param instanceof String)
            return JSONObject.quote((String) param);
        if (param instanceof Number)
            return JSONObject.numberToString((Number) param);
        else if (param == null || param == JSONObject.NULL)
            return JSONObject.NULL.toString();
        else
            throw new JSONException("JSON param type not supported");
    }

    public String getEventUrl(String scriptPrefix) throws JSONException {
        List<Object> params = getParams();

        StringBuilder eventName = new StringBuilder();
        // scriptPrefix must not be null, because isEmpty is called on it below.
        eventName.append(scriptPrefix);
        // Adds a dot only when needed. "LanraRia" gives "LanraRia.onX", "LanraRia." gives the
        // same, and an empty prefix gives "onX".
        if (!scriptPrefix.isEmpty() &&
                !scriptPrefix.endsWith("."))
            eventName.append(".");
        eventName.append("on");
        eventName.append(getName());


        StringBuilder sb = new StringBuilder();
        // The try/catch stops a missing prefix object from throwing a ReferenceError, and the call
        // runs only when the name resolves to a function.
        sb.append("javascript: var _sk = false; try { _sk = typeof ");
        sb.append(eventName);
        sb.append(" === 'function'; } catch (e) { } if (_sk) { delete _sk;");
        sb.append(eventName);
        sb.append("(");
        // For example, params ["a", 2, null] give ("a", 2, null), and an empty list gives ().
        for (int i = 0; i < params.size(); i++) {
            sb.append(toJson(params.get(i)));
            if (i + 1 < params.size())
                sb.append(", ");
        }
        sb.append("); }");
        return sb.toString();
    }

    public abstract String getName();

    public abstract List<Object> getParams();
}
