/*
 * Factory returning a fresh BinarySerializer from every Create call.
 */
package com.lanraria.siteremote.blackboard;

public class SerializerFactory implements SerializerFactoryInterface {
	public BinarySerializerInterface Create() {
		return new BinarySerializer();
	}
}
