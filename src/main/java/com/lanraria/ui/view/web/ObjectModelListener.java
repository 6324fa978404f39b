package com.lanraria.ui.view.web;

/**
 * Pairs a callback handle with the context it belongs to.
 */
public class ObjectModelListener {

    int callbackHandle,contextID;

    public ObjectModelListener(int callbackId, int contextId) {
        callbackHandle =callbackId;
        contextID = contextId;
    }

    /**
     * Handle of the callback
     */
    public int getCallbackHandle() {
        return callbackHandle;
    }

    /**
     * ID of the context the callback belongs to
     */
    public int getContextID() {
        return contextID;
    }
}
