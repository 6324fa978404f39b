/*
 * Writes each element as eight big-endian bytes, with no count; a null element throws
 * NullPointerException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class LongArrayStreamWriter
				implements
				Action<Long[], DataOutputStream> {

	@Override
	public void run(Long[] value, DataOutputStream output) throws IOException {
		for (long v : value) {
			output.writeLong(v);
		}
	}
}
