/*
 * Lets mk_FromTypes encode Float[].class values through BinarySerializer.FromSingleArray.
 */
package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

final class FloatArrayWriter
				implements
				Func<Object, byte[]> {

	@Override
	public byte[] convert(Object input) throws IOException {
		return BinarySerializer.FromSingleArray(input);
	}
}
