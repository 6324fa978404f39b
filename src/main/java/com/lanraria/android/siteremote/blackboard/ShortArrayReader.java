/*
 * Lets mk_ToTypes decode Short[].class buffers via BinarySerializer.ToInt16Array.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

final class ShortArrayReader
				implements
				Func<byte[], Object> {

	@Override
	public Object convert(byte[] input) throws IOException {
		return BinarySerializer.ToInt16Array(input);
	}
}
