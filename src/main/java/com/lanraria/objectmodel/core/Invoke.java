/*
 * Handles the "callbacks" RPC call: each listed callback handle is sent, with the same arguments,
 * to every object model whose context ID matches, without waiting for a result.
 */
package com.lanraria.objectmodel.core;

import com.google.inject.Inject;
import com.lanraria.apps.AppInstance;
import com.lanraria.rpc.RPCInterface;
import com.lanraria.rpc.RPCMethod;

@RPCInterface("invoke")
public class Invoke {
	AppInstance app;
	
	@Inject
	public Invoke(AppInstance app) {
		this.app = app;
	}
	
	@RPCMethod("callbacks")
	public void invokeCallbacks(int contextID, int[] callbacks, Object[] args) {
		if (callbacks.length == 0) return;
		for (ObjectModel m : app.getObjectModels()) {
			// Models from other pages are skipped, so a call only reaches callbacks registered in
			// the calling context.
			if (m.getContextID() != contextID) continue;
			
			for (int c : callbacks) {
				m.sendCallback(c, null, args);
			}
		}
	}
}
