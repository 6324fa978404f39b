/*
 * Writes eight big-endian bytes; the DateTime and Duration writers reuse this layout.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class LongStreamWriter
				implements
				Action<Long, DataOutputStream> {

	@Override
	public void run(Long value, DataOutputStream output) throws IOException {
		output.writeLong(value);
	}
}
