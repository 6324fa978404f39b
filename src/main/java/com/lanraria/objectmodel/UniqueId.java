/*
 * Hands out increasing int ids from one static counter, locked so concurrent callers never receive
 * the same value before the counter wraps.
 */
package com.lanraria.objectmodel;

import com.lanraria.rpc.RPCInterface;

@RPCInterface(value = "uniqueId")
public class UniqueId {

	private static Object syncRoot = new Object();
	private static int nextId = 0;

	public static int Next() {
		synchronized (syncRoot) {
			if (nextId == Integer.MAX_VALUE) {
				android.util.Log.wtf("UniqueId",
						"Unique ID overflow, next ID will be negative from now on.");
			}
			return nextId++;
		}
	}
	
	@SuppressWarnings("unused")
	public int next() {
		return Next();
	}
}
