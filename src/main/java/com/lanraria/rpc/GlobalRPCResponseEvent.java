/*
 * Event object pairing a message id with a JSON response, named GlobalRPCResponseEvent.
 */
package com.lanraria.rpc;

import com.lanraria.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.List;

public class GlobalRPCResponseEvent extends JavaScriptEventObject {

    private static final long serialVersionUID = -2165249588508842773L;

    String jsonResponse;
    int messageId;

    public GlobalRPCResponseEvent(Object source, int messageId, String jsonResponse) {
        super(source);
        this.messageId = messageId;
        this.jsonResponse = jsonResponse;
    }

    public String getJsonResponse() {
        return this.jsonResponse;
    }

    public int getMessageId() {
        return this.messageId;
    }

    @Override
    public List<Object> getParams() {
        List<Object> paramArray = new ArrayList<Object>(2);
        // Order matters: the id comes first and the JSON second, for example [7, "{...}"].
        paramArray.add(Integer.valueOf(messageId));
        paramArray.add(jsonResponse);
        return paramArray;
    }

    @Override
    public String getName() {
        return "GlobalRPCResponseEvent";
    }
}
