/*
 * JavaScript event named CallbackInvokerEvent carrying callback handles and arguments. Through
 * getEventUrl it produces a call to <base>.onCallbackInvokerEvent with two arguments.
 */
package com.lanraria.android.invoke;

import com.lanraria.android.events.JavaScriptEventObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

public class CallbackInvokerEvent extends JavaScriptEventObject {

	private static final long serialVersionUID = -2165249588508842773L;

	int[] callbackHandles;
	Object arguments;
	
	public CallbackInvokerEvent(Object source, int[] callbackHandles, Object arguments) {
		super(source);
		
		this.callbackHandles = callbackHandles;
		this.arguments = arguments;
	}
	
	public Object getArguments() {
		return this.arguments;
	}
	
	public int[] CallbackHandles() {
		return this.callbackHandles;
	}
	
	@Override
	public String getName() {
		return "CallbackInvokerEvent";
	}

	@Override
	public List<Object> getParams() {
		// Each field is wrapped in its own JSONArray, handles first, so toJson writes both
		// parameters as JSON arrays.
		List<Object> result = new ArrayList<Object>(2);
		result.add(new JSONArray(Arrays.asList(callbackHandles)));
		result.add(new JSONArray(Arrays.asList(arguments)));
		
		return result;
	}

}
