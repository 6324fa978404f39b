/*
 * Writes each element as eight big-endian bytes of its bit pattern; a null element throws
 * NullPointerException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class DoubleArrayStreamWriter
				implements
				Action<Double[], DataOutputStream> {

	@Override
	public void run(Double[] value, DataOutputStream output) throws IOException {
		for (double v : value) {
			output.writeDouble(v);
		}
	}
}
