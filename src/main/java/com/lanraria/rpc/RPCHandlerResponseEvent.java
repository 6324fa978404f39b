/*
 * Read-only bus message carrying a handler's JSON reply back to the requester named by targetId,
 * with the messageId of the request it answers, so the requester's listener can match them.
 */
package com.lanraria.rpc;

public class RPCHandlerResponseEvent {

    private String senderId;
    private String targetId;

    private int messageId;
    private String jsonString;

    public RPCHandlerResponseEvent(String senderId, String targetId, int messageId, String jsonString) {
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
