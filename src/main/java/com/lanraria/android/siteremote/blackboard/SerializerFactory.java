package com.lanraria.android.siteremote.blackboard;

public class SerializerFactory implements ISerializerFactory {
	/**
	 * Each call returns a new BinarySerializer, so callers never share one instance.
	 */
	public IBinarySerializer Create() {
		return new BinarySerializer();
	}
}
