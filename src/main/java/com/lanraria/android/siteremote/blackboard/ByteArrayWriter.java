/*
 * Registered for Byte[].class; unboxes elements into a byte array.
 */
package com.lanraria.android.siteremote.blackboard;

final class ByteArrayWriter
				implements
				Func<Object, byte[]> {

	@Override
	public byte[] convert(Object input) {
		return BinarySerializer.FromByteArray(input);
	}
}
