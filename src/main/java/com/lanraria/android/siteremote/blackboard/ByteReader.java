/*
 * Registered for Byte.class; returns the first byte of the buffer.
 */
package com.lanraria.android.siteremote.blackboard;

final class ByteReader
				implements
				Func<byte[], Object> {

	@Override
	public Object convert(byte[] input) {
		return BinarySerializer.ToByte(input);
	}
}
