/*
 * JavaScript event named Message whose single parameter is the message text, so it calls
 * <base>.onMessage(text).
 */
package com.lanraria.android.events;

import java.util.ArrayList;
import java.util.List;

public class MessageEvent extends JavaScriptEventObject {

	/**
	 * Starts empty, so an unset message still sends "" rather than null.
	 */
	private String message = "";

	public MessageEvent(Object source) {
		super(source);
	}

	@Override
	public String getName() {
		return "Message";
	}

	@Override
	public List<Object> getParams() {
		List<Object> result = new ArrayList<Object>(1);
		result.add(message);
		return result;
	}

	public void setMessage(String message) {
		this.message = message;
	}

}
