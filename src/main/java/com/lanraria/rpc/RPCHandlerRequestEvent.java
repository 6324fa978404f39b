/*
 * Read-only bus message asking the handler whose id equals targetId to run jsonString; senderId
 * tells that handler where to post the response, and messageId pairs that response with this
 * request.
 */
package com.lanraria.rpc;

public class RPCHandlerRequestEvent {

    private String senderId;
    private String targetId;

    private int messageId;
    private String jsonString;

    public RPCHandlerRequestEvent(String senderId, String targetId, int messageId, String jsonString) {
        this.senderId = senderId;
        this.targetId = targetId;
        this.messageId = messageId;
        this.jsonString = jsonString;
    }

    public String getJsonString() {
        return jsonString;
    }

    public int getMessageId() {
        return messageId;
    }

    public String getSenderId() {
        return senderId;
    }

    public String getTargetId() {
        return targetId;
    }
}
