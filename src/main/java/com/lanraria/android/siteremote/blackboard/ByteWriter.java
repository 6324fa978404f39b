/*
 * Registered for Byte.class; encodes the value as one byte.
 */
package com.lanraria.android.siteremote.blackboard;

final class ByteWriter
				implements
				Func<Object, byte[]> {

	@Override
	public byte[] convert(Object input) {
		return BinarySerializer.FromByte(input);
	}
}
