/*
 * Immutable response message posted on the event bus; the target is the original requester, and
 * the message id matches the one from its request.
 */
package com.lanraria.android.json.rpc;

public class RPCHandlerResponseEvent
{
	private String targetId;
	private String senderId;
	private int messageId;
	private String jsonString;
	
	/**
	 * The constructor takes the sender before the target, as the request event does, so responders
	 * pass their own id first.
	 */
	public RPCHandlerResponseEvent(String senderId, String targetId, int messageId, String jsonString) {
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
