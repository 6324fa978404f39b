/*
 * Lets mk_ToTypes decode Boolean.class buffers through BinarySerializer.ToBoolean.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

final class BooleanReader
				implements
				Func<byte[], Object> {

	@Override
	public Object convert(byte[] input) throws IOException {
		return BinarySerializer.ToBoolean(input);
	}
}
