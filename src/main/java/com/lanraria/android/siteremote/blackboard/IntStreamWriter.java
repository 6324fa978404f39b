/*
 * Writes four big-endian bytes, so 258 becomes 00 00 01 02.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class IntStreamWriter
				implements
				Action<Integer, DataOutputStream> {

	@Override
	public void run(Integer value, DataOutputStream output) throws IOException {
		output.writeInt(value);
	}
}
