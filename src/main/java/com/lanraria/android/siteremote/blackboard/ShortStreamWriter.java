/*
 * Writes two big-endian bytes; a null value throws NullPointerException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class ShortStreamWriter
				implements
				Action<Short, DataOutputStream> {

	@Override
	public void run(Short value, DataOutputStream output) throws IOException {
		output.writeShort(value);
	}
}
