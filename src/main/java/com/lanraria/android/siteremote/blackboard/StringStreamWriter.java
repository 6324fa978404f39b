/*
 * Writes a two-byte length then modified UTF-8; encodings over 65535 bytes throw
 * UTFDataFormatException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class StringStreamWriter
				implements
				Action<String, DataOutputStream> {

	@Override
	public void run(String value, DataOutputStream output) throws IOException {
		output.writeUTF(value);
	}
}
