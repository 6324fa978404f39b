package com.lanraria.android.siteremote.blackboard;

import java.io.IOException;

final class DoubleArrayReader
				implements
				Func<byte[], Object> {

	@Override
	public Object convert(byte[] input) throws IOException {
		return BinarySerializer.ToDoubleArray(input);
	}
}
