/*
 * RPC object under the name invoke whose callbacks method sends every given callback handle, with
 * the same arguments, to every WebView in the list.
 */
package com.lanraria.android.invoke;

import android.webkit.WebView;

import com.lanraria.android.events.CallbackDispatcher;
import com.lanraria.android.json.rpc.RPCInterface;
import com.lanraria.android.json.rpc.RPCMethod;

import java.util.List;

@RPCInterface("invoke")
public class CallbackInvoker {
	private List<WebView> views;
	
	public CallbackInvoker(List<WebView> listeners) {
		// Keeps the caller's list itself, so later additions or removals change which views are
		// reached.
		this.views = listeners;
	}
	
	@RPCMethod("callbacks")
	public void invokeCallbacks(int[] callbackHandles, Object[] arguments) {
		if (callbackHandles.length==0)
			return;
		
		// Views form the outer loop, so one view receives all handles in order before the next
		// view gets any.
		for (WebView listener: views) {
			for (int i: callbackHandles)
				CallbackDispatcher.invokeCallback(listener, i, null, arguments);
		}
	}

}
