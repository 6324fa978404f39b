/*
 * Lets mk_ToTypes decode Long.class buffers via BinarySerializer.ToInt64.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

final class LongReader
				implements
				Func<byte[], Object> {

	@Override
	public Object convert(byte[] input) throws IOException {
		return BinarySerializer.ToInt64(input);
	}
}
