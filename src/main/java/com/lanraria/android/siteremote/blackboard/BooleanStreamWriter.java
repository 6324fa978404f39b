/*
 * Writes one byte, 1 for true and 0 for false; null throws NullPointerException.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.DataOutputStream;
import java.io.IOException;

final class BooleanStreamWriter
				implements
				Action<Boolean, DataOutputStream> {

	@Override
	public void run(Boolean value, DataOutputStream output) throws IOException {
		output.writeBoolean(value);
	}
}
