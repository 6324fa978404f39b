/*
 * Immutable request message posted on the event bus; receiving handlers compare the target id with
 * their own, and the sender id tells them where to send the response.
 */
package com.lanraria.android.json.rpc;

public class RPCHandlerRequestEvent
{
	private String targetId;
	private String senderId;
	private int messageId;
	private String jsonString;
	
	/**
	 * The constructor takes the sender before the target, which is the reverse of the field order.
	 */
	public RPCHandlerRequestEvent(String senderId, String targetId, int messageId, String jsonString) {
		this.senderId = senderId;
		this.targetId = targetId;
		this.messageId = messageId;
		this.jsonString = jsonString;
	}
	
	public String getSenderId() {
		return senderId;
	}
	
	public String getTargetId() {
		return targetId;
	}
	
	public int getMessageId() {
		return messageId;
	}
	
	public String getJsonString() {
		return jsonString;
	}
}
