/*
 * Writes each element as four big-endian bytes of its bit pattern; a null element throws
 * NullPointerException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class FloatArrayStreamWriter
				implements
				Action<Float[], DataOutputStream> {

	@Override
	public void run(Float[] value, DataOutputStream output) throws IOException {
		for (float v : value) {
			output.writeFloat(v);
		}
	}
}
