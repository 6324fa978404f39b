/*
 * Registered for Byte[].class; returns the buffer bytes boxed one for one.
 */
package com.lanraria.android.siteremote.blackboard;

final class ByteArrayReader
				implements
				Func<byte[], Object> {

	@Override
	public Object convert(byte[] input) {
		return BinarySerializer.ToByteArray(input);
	}
}
