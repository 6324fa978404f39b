/*
 * Lets mk_ToTypes decode Float.class buffers via BinarySerializer.ToSingle.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

final class FloatReader
				implements
				Func<byte[], Object> {

	@Override
	public Object convert(byte[] input) throws IOException {
		return BinarySerializer.ToSingle(input);
	}
}
