/*
 * Writes each element as two big-endian bytes; unboxing a null element throws
 * NullPointerException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class CharArrayStreamWriter
				implements
				Action<Character[], DataOutputStream> {

	@Override
	public void run(Character[] value, DataOutputStream output) throws IOException {
		for (char v : value) {
			output.writeChar(v);
		}
	}
}
