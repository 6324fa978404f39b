/*
 * Writes each element as four big-endian bytes, with no count; a null element throws
 * NullPointerException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class IntArrayStreamWriter
				implements
				Action<Integer[], DataOutputStream> {

	@Override
	public void run(Integer[] value, DataOutputStream output) throws IOException {
		for (int v : value) {
			output.writeInt(v);
		}
	}
}
