/*
 * Writes the double as eight big-endian bytes of its bit pattern; null throws
 * NullPointerException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class DoubleStreamWriter
				implements
				Action<Double, DataOutputStream> {

	@Override
	public void run(Double value, DataOutputStream output) throws IOException {
		output.writeDouble(value);
	}
}
