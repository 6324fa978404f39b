/*
 * Hands out sequential int ids from one process-wide counter starting at 0. Increments are
 * serialized on syncRoot, and next exposes the same counter over RPC.
 */
package com.lanraria.android.util;

import com.lanraria.android.json.rpc.RPCInterface;

@RPCInterface("uniqueId")
public class UniqueId {
	private static Object syncRoot = new Object();
	private static int nextId = 0;

	public static int Next() {
		synchronized (syncRoot) {
			return nextId++;
		}
	}

	public int next() {
		return Next();
	}
}
