/*
 * Contract for turning objects into bytes and back, either with Java serialization alone or guided
 * by a declared class that can select a compact raw format.
 */
package com.lanraria.siteremote.blackboard;

import java.io.IOException;
import java.io.StreamCorruptedException;

public interface BinarySerializerInterface {

	public abstract Object Deserialize(byte[] data) throws StreamCorruptedException, IOException, ClassNotFoundException;

	public abstract byte[] Serialize(Object value) throws IOException;

	public abstract Object Deserialize(Class<?> type, byte[] data) throws IOException, ClassNotFoundException;

	public abstract byte[] Serialize(Class<?> type, Object value) throws IOException;

}
